package com.oblalio.core.common.bean;

/**
 * The platform's answer to the "active" report: the game-right images by orientation.
 */
public class InitInfoBean {
    private String horizontal_img;
    private String vertical_img;

    public String getHorizontalImg() {
        return horizontal_img;
    }

    public String getVerticalImg() {
        return vertical_img;
    }
}

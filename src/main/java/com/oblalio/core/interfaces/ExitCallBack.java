/*
 * Reports which choice was made at the exit prompt: leave the game or keep playing.
 */
package com.oblalio.core.interfaces;

public interface ExitCallBack {
    void onExitGame();

    void onContinueGame();
}

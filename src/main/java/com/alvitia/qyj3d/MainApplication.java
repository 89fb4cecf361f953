package com.alvitia.qyj3d;

import com.oblalio.core.UnionApplication;

/**
 * The game's Application; getContext comes from UnionApplication.
 */
public class MainApplication extends UnionApplication {
}

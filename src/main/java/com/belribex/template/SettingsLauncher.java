package com.belribex.template;

/**
 * SettingsUtils under the name the bind screen uses.
 */
public class SettingsLauncher extends SettingsUtils {
}

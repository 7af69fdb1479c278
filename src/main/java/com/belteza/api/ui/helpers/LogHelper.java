/*
 * Prints "Error in" with the owner's class name, then one tab-indented "at" line per stack frame,
 * to standard error.
 */
package com.belteza.api.ui.helpers;

/**
 * Writes errors to standard error.
 */
public class LogHelper {

    public static void logError(Class<?> owner, StackTraceElement[] stackTrace) {
        System.err.println("Error in " + owner.getName()); //$NON-NLS-1$
        for (StackTraceElement element : stackTrace) {
            System.err.println("\tat " + element); //$NON-NLS-1$
        }
    }
}

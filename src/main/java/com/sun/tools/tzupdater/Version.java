/*
 * Prints the tool's build version string to standard output when run.
 */
package com.sun.tools.tzupdater;

class Version {
    static final String VERSION = "1.3.3-b01";

    public static void main(String[] args) {
        System.out.println(VERSION);
    }
}

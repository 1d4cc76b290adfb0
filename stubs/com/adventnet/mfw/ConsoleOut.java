// Stand-in for the outside server framework's console writer.
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}

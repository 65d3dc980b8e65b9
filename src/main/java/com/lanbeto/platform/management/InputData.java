package com.lanbeto.platform.management;

import java.io.InputStream;

/**
 * The data a caller sends for an InputData parameter of a command.
 *
 * @param fileName The name of the file the caller named, without its directories
 * @param inputStream The data to read; it is closed when the command completes or fails
 */
public record InputData(String fileName, InputStream inputStream) {
}

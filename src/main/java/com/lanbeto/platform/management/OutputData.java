package com.lanbeto.platform.management;

import java.io.OutputStream;
import java.nio.file.Path;

/**
 * An output file for the caller, given to an OutputData parameter of a command. What the command
 * writes to {@link #outputStream()} is delivered to the caller's destination when the command
 * completes.
 *
 * @param destination The file name the caller asked for
 * @param nodeFilePath The file on the node that holds the data until it is delivered
 * @param outputStream The stream the command writes to
 */
public record OutputData(String destination, Path nodeFilePath, OutputStream outputStream) {
}

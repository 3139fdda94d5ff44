package com.elbelix.finger.print;

/**
 * Marks the classes that report the module's result codes: 0 for success, 2 for a transmission
 * error, otherwise the code the module or a task gives.
 */
public interface ErrorCode {
}

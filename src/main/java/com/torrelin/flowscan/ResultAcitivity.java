/*
 * Declares an empty class with no fields or methods.
 */
package com.torrelin.flowscan;

public class ResultAcitivity {
}

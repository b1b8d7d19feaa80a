/*
 * Lists the player kinds; STREAM is the only one.
 */
package clar.tanzania.luna;

public enum PlayerType {
    STREAM
}

/*
 * Pairs an open FileOutputStream with position, count, size, mode and status fields.
 */
package com.BriraRix.scene;

import java.io.FileOutputStream;

final class OutputFile {
   FileOutputStream stream;
   int position;
   short count;
   int size;
   byte mode;
   byte status;
}

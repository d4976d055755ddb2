/*
 * Holds the working state of one filter as plain fields behind getters and setters, with no logic
 * of its own. The constructor allocates the register array and the label and queue vectors, and it
 * leaves chunks null. Callers fill and read these containers directly.
 */
package unnamed;

import java.util.Vector;

/**
 * A RAR 3.x filter, exposed only through getters and setters.
 */
public final class RarFilter {
   private Vector pending = new Vector();
   private Vector chunks = new Vector();
   private int flags;
   private int offset;
   private int size;
   private Vector labels;
   private int[] registers;
   private Vector queue;

   public RarFilter() {
      // Seven registers; their meaning is fixed by callers.
      this.registers = new int[7];
      this.labels = new Vector();
      this.queue = new Vector();
      // This replaces the vector made at the field declaration, so getChunks returns null until
      // setChunks supplies one.
      this.chunks = null;
   }

   public final Vector getChunks() {
      return this.chunks;
   }

   public final void setChunks(Vector chunks) {
      this.chunks = chunks;
   }

   public final Vector getPending() {
      return this.pending;
   }

   public final int getFlags() {
      return this.flags;
   }

   public final void setFlags(int flags) {
      this.flags = flags;
   }

   public final int getOffset() {
      return this.offset;
   }

   public final void setOffset(int offset) {
      this.offset = offset;
   }

   public final int getSize() {
      return this.size;
   }

   public final void setSize(int size) {
      this.size = size;
   }

   public final Vector getLabels() {
      return this.labels;
   }

   /**
    * Returns the array itself, so a caller's writes change this filter's registers.
    */
   public final int[] getRegisters() {
      return this.registers;
   }

   public final Vector getQueue() {
      return this.queue;
   }

   public final void setQueue(Vector queue) {
      this.queue = queue;
   }
}

/*
 * Stores three values, each masked to its low 32 bits when set, so they act as unsigned 32-bit
 * numbers held in longs.
 */
package unnamed;

public final class SubRange
{
   private   long lowCount;
   private   long highCount;
   private   long scale;

   public final long getHighCount()
   {
      return highCount;
   }

  
   public final void setHighCount(long val)
   {
      // Example: setHighCount(-1) stores 0xFFFFFFFF, which is 4294967295, not -1.
      highCount = val & 0xFFFFFFFFL;
   }

  
   public final long getLowCount()
   {
      return lowCount & 0xFFFFFFFFL;
   }

  
   public final void setLowCount(long val)
   {
      lowCount = val & 0xFFFFFFFFL;
   }

  
   public final long getScale()
   {
      return scale;
   }

  
   public final void setScale(long val)
   {
      scale = val & 0xFFFFFFFFL;
   }
}

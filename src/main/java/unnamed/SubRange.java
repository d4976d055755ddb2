/*
 * Stores three values, each masked to its low 32 bits when set, so they act as unsigned 32-bit
 * numbers held in longs.
 */
package unnamed;

public final class SubRange
{
   private   long first;
   private   long second;
   private   long third;

   public final long getSecond()
   {
      return second;
   }

  
   public final void setSecond(long val)
   {
      // Example: setSecond(-1) stores 0xFFFFFFFF, which is 4294967295, not -1.
      second = val & 0xFFFFFFFFL;
   }

  
   public final long getFirst()
   {
      return first & 0xFFFFFFFFL;
   }

  
   public final void setFirst(long val)
   {
      first = val & 0xFFFFFFFFL;
   }

  
   public final long getThird()
   {
      return third;
   }

  
   public final void setThird(long val)
   {
      third = val & 0xFFFFFFFFL;
   }
}

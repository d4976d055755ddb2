/*
 * Turns a run of bytes into chars, either from GBK through a lookup table or from UTF-8 by bit
 * arithmetic. Both stop before a multibyte character cut off by the end of the run and leave it
 * unread, so the caller can resume from the returned position.
 */
package unnamed;

import java.io.DataInputStream;

public final class GbkDecoder
{
 /**
  * Loaded from the resource on the first decodeGbk call that reads it whole and kept for later
  * calls; holds two bytes per character.
  */
 private static byte[] gbkTable;
 
 // Decodes GBK bytes into result starting at i; the last slot of result receives the
 // end position in result. Returns the input position where decoding stopped.
 public static int decodeGbk(byte[] bs, int p, int size, char[] result, int i)
 {
  byte[] table = gbkTable;
  if (table == null) 
  {
   table = new byte[65536];
   DataInputStream is = null;
   try  
   {       
    is = new DataInputStream("".getClass().getResourceAsStream("/chen/GBK"));
    is.readFully(table);
    gbkTable = table;
   } catch(Exception e){}
   try { is.close(); } catch(Exception e){}
  }
  
  for (int end = p + size; p < end; ) 
  {     
    int a;
    
    if (((a = bs[p++] & 0xff) & 0x80) == 0) result[i++] = (char)a;
    else
    {
      if (end <= p) 
      {
       p--; 
       break;
      }
      
      // The lead byte shifted by 9 and the trail byte shifted by 1 give an even index into the
      // table of big-endian char pairs. Subtracting 0x10000 removes the lead byte's high bit,
      // since 0x80 << 9 is 0x10000. Example: lead 0x81 and trail 0x40 give 0x10280, minus 0x10000
      // is 0x280.
      a = a << 9 | (bs[p++] & 0xff) << 1;
      a -= 0x10000;
      result[i++] = (char)((table[a] & 0xff) << 8 | (table[a + 1] & 0xff));
    }
   }
  result[result.length-1] = (char)i;
  return p;
 }
 
 
 // Same contract as decodeGbk, for UTF-8 input; an incomplete trailing sequence is left unread.
 public static int decodeUtf8(byte[] bs, int p, int size, char[] ca, int i)
 {
  for(int end = p + size; p < end; )
  {
    int a;
   
    if (((a = bs[p++] & 0xff)& 0x80) == 0) ca[i++] = (char)a;
    else
    {
     // A byte of the form 10xxxxxx in lead position, or a lead byte with nothing after it, stops
     // decoding with that byte unread.
     if (p == end || (a & 0x40) == 0) { p--; break;}

     if ((a & 0x20) == 0) ca[i++] = (char)(((a & 0x1f) << 6) | (bs[p++] & 0x3f));                                     
     else
     {
        // The three-byte form needs two more bytes; the low four bits of the lead supply the top
        // four bits of the char.
        if (p == end - 1) { p--; break;} 
        
        a = (a & 0xf) << 12 | (bs[p++] & 0x3f) << 6 | (bs[p++] & 0x3f);                  
        ca[i++] = (char)a;  
     }
    } 
  }
 
  ca[ca.length-1] = (char)i;
  return p;
 }
}

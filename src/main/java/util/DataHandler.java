/*
 * Reads and writes a simple binary framing over streams: ints as four little-endian bytes, strings
 * as a length prefix plus bytes in the platform default charset, and string arrays as a count
 * followed by that many strings.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataHandler {
 
  public static synchronized void writeInt(OutputStream out, int value) throws IOException{
      // Low byte first: 258 is written as 02 01 00 00.
      for(int i=0;i<4;i++) out.write((value>>(i*8))&0xff);
  } 
  
  public static synchronized void writeStr(OutputStream out, String value) throws IOException{
     byte[] b = value.getBytes();
     writeInt(out, b.length);
     out.write(b);
  } 
  
  
  public synchronized static int readInt(final InputStream data) throws IOException{
      int value =0;
      // Reverses writeInt, so 02 01 00 00 gives 258; the top byte's 24-bit shift restores the
      // sign.
      for (int i =0;i<4;i++)value +=data.read()<<(i*8);
      return value;
  }
  
 
  public synchronized static String readStr(InputStream in) throws IOException{
  int  size = readInt(in);   
  // An empty string written by writeStr reads back as null.
  if (size == 0)return null;
  if (size < 0)throw new IOException();
  // Capping buffer and chunk at 8192 means a huge declared length allocates memory only as bytes
  // actually arrive; an early end of stream throws.
  ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
  byte[] chunk = new byte[Math.min(size, 8192)];
  int remaining = size;
  while(remaining > 0){
     int readed = in.read(chunk, 0, Math.min(remaining, chunk.length));
     if(readed < 0)throw new IOException();
     buffer.write(chunk, 0, readed);
     remaining -= readed;
  }
  byte[] value = buffer.toByteArray();
  return value!=null? new String(value):null;
  }
 
  public synchronized static String[] readLanguageStr(InputStream in) throws IOException{
      int  stringsNum = readInt(in);
      if(stringsNum < 0)throw new IOException();
      ArrayList<String> list = new ArrayList<String>(Math.min(stringsNum, 64));
      // Entries are null wherever an empty string was written.
      for(int i = 0;i< stringsNum; i++)list.add(readStr(in));
      String [] ret = list.toArray(new String[stringsNum]);
      return ret;
  } 
  
  
  public synchronized static byte[] getBytes(int value){
	    byte[] res = new byte[4];
	    // Same little-endian order as writeInt.
	    for(int i=0;i<4;i++)res[i] = (byte) ((value>>(i*8))&0xff);
	    return res;
  } 
 
}

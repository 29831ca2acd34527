/*
 * Turns raw fixed-width ASCII cell bytes into display text chosen by the column type. Integer,
 * fixed and float values lose leading zeros and get a decimal point; dates and times get
 * separators; other values are trimmed and stripped of commas. convert trims every result, while
 * convert2 returns untrimmed numeric output and hands non-numeric, non-date data back untouched. A
 * static map from column id to decimal count is kept separately through addDecimal and getDecimal.
 */
package util;

import java.util.Hashtable;

import mice.data.Cell;
import mice.metadata.Column;

public class DataConvert {
	
	public static Hashtable desimals  = new Hashtable();
	
	public static void addDecimal(String colid, Integer number){
		// Hashtable rejects null keys and values, so a null id or count is ignored instead of
		// throwing.
		if(colid!=null && number!=null)desimals.put(colid, number);
	}
	
	public static synchronized int getDecimal(final String colid ){
		 // A null or unregistered id yields 0 decimals.
		 int decNum = 0;
		 if(colid!=null){
			  Integer   decimal = ((Integer )desimals.get(colid));
			  if(decimal!=null) decNum = decimal.intValue();   
		 }
		  return decNum;		  
	}
	 
    public static synchronized byte[] convert(Cell cell){
        int type = cell.getColumn().getType();   
        byte[] newdata = null; 
        byte[] data = cell.getData();
        switch(type){
          case Column.ftInteger: newdata = makeInt(data);break;          
          case Column.ftFixed: newdata = makeFixed(data);break;
          case Column.ftFloat:  newdata = makePrice(data, cell.getDecNum());break;
          case Column.ftDate: newdata = makeDate(data);break;
          case Column.ftTime: newdata = makeTime(data);break;
          default: newdata = makeString(data);break;
        }
        // The numeric helpers allocate full-width arrays and leave unused tail bytes as 0;
        // String.trim removes every char at or below space, so those NULs are dropped here.
        String s = new String(newdata); 
        s = s.trim();
        newdata = s.getBytes();
        return newdata;
    }
    
    public static synchronized byte[] convert2(Cell cell){
        int type = cell.getColumn().getType();   
        byte[] newdata = null; 
        byte[] data = cell.getData();
        switch(type){
          case Column.ftInteger: newdata = makeInt(data);break;          
          case Column.ftFixed: newdata = makeFixed(data);break;
          case Column.ftFloat:  newdata = makePrice(data, cell.getDecNum());break;
          case Column.ftDate: newdata = makeDate(data);break;
          case Column.ftTime: newdata = makeTime(data);break;
          // Nothing is trimmed here, so numeric results keep trailing zero bytes and other types
          // return the array from getData as is.
          default:  newdata = data;break;
        }
       
        return newdata;
    }
     
    
    
    
    private static byte[] makeString(byte[] data){
    	String s = new String(data);
    	s = s.trim();
    	s = s.replace(',', ' ');
    	return s.getBytes();
    }
    
    /**
     * Expects HHMMSS and inserts ':' (58), so "093005" becomes "09:30:05"; each all-'0' (48) pair
     * bumps res, and only "000000" gives an empty array. Fewer than six bytes throws.
     */
    private static byte[] makeTime(byte[] data){
     int res = 0; byte[] newdata = new byte[8];
     newdata[0] = data[0];newdata[1] = data[1];
     if(data[0]==48 && data[1]==48)res++;
     newdata[2] = 58; newdata[3] = data[2]; newdata[4] = data[3];
     if(data[2]==48 && data[3]==48)res++;
     newdata[5] = 58; newdata[6] = data[4]; newdata[7] = data[5];
     if(data[4]==48 && data[5]==48)res++;
     if(res==3)newdata = new byte[0];
     return     newdata;
    }
    
   /**
    * Expects YYYYMMDD and reorders to MM.DD.YYYY, so "20240315" becomes "03.15.2024"; an all-zero
    * date gives an empty array.
    */
   private static byte[] makeDate(byte[] data){
    int res = 0; byte[] newdata = new byte[10]; 
    newdata[0] = data[4];newdata[1] = data[5];
    // Only month, day and year all zero empty the result; "20240000" still prints as "00.00.2024".
    if(data[4]==48 && data[5]==48)res++;
    newdata[2] = 46; newdata[3] = data[6]; newdata[4] = data[7];
    if(data[6]==48 && data[7]==48)res++;
    newdata[5] = 46; newdata[6] = data[0]; newdata[7] = data[1];
    newdata[8] = data[2]; newdata[9] = data[3];
    if(data[0]==48 && data[1]==48 && data[2]==48 && data[3]==48) res++;
    if(res==3)newdata = new byte[0];
  
    return     newdata;
   } 
   
   /**
    * Skips leading bytes that are neither '-' nor above '0', then copies the rest to the front:
    * "000120" gives "120" plus three zero bytes. A leading '-' stops the scan at once, so its
    * digits are copied unchanged; an all-zero field gives "0". Empty input throws.
    */
   private static byte[] makeInt(byte[] data){
    int len = data.length;
    byte[] newdata = new byte[len];
    int i = 0;
    while(i<len){
     boolean flag = data[i]==45;
     flag |= data[i]>48;
     if(flag)break; 
     else i++;                 
    }
    
    
    if(i==len){
      if(data[len-1]>48)newdata[0]=data[len-1];
      else newdata[0]=48;        
    } 
    else System.arraycopy(data, i, newdata, 0, len-i);
    return newdata;
    }
   
    /**
     * The last two bytes are the fraction. "001250" gives "12.50", "000005" gives "0.05" and
     * "000000" gives "0"; the extra byte holds the point, which is added only if a fraction digit
     * is nonzero.
     */
    private static byte[] makeFixed(byte[] data){
     int s = data.length-2;
     byte[] newdata = new byte[data.length+1];
     int i = 0;
     while(i<s){
      boolean flag = data[i]==45;
      flag |= data[i]>48;
      if(flag)break; 
      else i++;                  
     }
     if(i==s){
      if(data[s-1]>48)newdata[0]=data[s-1];
      else newdata[0]=48;        
      i = s-1; // the point goes after this one digit
     } 
     else System.arraycopy(data, i, newdata, 0, s-i);
     boolean flag = data[s]>48;flag |= data[s+1]>48;
     if(flag){
      newdata[s-i] = 46; newdata[(s-i)+1] = data[s]; newdata[(s-i)+2] = data[s+1];
     }
     return newdata;
    }      
   
    /**
     * decnum trailing bytes form the fraction, and e is the length of the integer text. With
     * decnum 3, "0012345" gives "12.345", "0000050" gives "0.050" and "0012000" gives "12"; an
     * all-zero fraction adds no point, and decnum 0 returns right after the integer part.
     */
    private static byte[] makePrice(byte[] data, int decnum){
     int len = data.length; int s = len - decnum;
     byte[] newdata = new byte[data.length+1];
     int i = 0;
     while(i<s){
      boolean flag = data[i]==45;
      flag |= data[i]>48;
      if(flag)break; 
      else i++;                  
     }
     if(i==s){
      if(data[s-1]>48)newdata[0]=data[s-1];
      else newdata[0]=48;        
      i = s-1; // the point goes after this one digit
     }
     else System.arraycopy(data, i, newdata, 0, s-i);
     if(decnum==0)return newdata;
     int e = s-i;
     for(i=s;i<len;i++)if(data[i]>48)break;
     if(i==len){
      if(data[len-1]>48){
       newdata[e] = 46; newdata[e+1] = data[len-1];
      }
     }
     else {  
      newdata[e] = 46; 
      System.arraycopy(data, s, newdata, e+1, decnum);
     }
     return newdata;           
    }

}

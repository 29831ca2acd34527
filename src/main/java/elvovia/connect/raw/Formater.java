/*
 * Decodes a compact byte stream into a Vector of text lines. The first byte gives the number of
 * columns per block. Each later byte is a character code below 26, the value 26 marking the end of
 * a column, or a larger value that repeats the previous character down further rows. Column 0 of a
 * block creates new lines, and later columns append to those same lines, starting at prevBlRowNum.
 * converVectorToBmString copies the result into a String array.
 */
package elvovia.connect.raw;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class Formater {

	public Vector dcmprsS(ByteArrayInputStream bais){
	    Vector linesV=new Vector();
	    int c=bais.read();
	    String curL;
	    // Empty input, or a width byte of 0, returns an empty Vector.
	    if(c>0){
	    	int wdth=c;
	    	int prevBlRowNum=0;
	    	int colNum=0;
	    	int rowNum=0;
	    	int pc=-1;//previous char
	    	for(c=bais.read();c!=-1;c=bais.read()){
	    		if(colNum==0){//first column of the block
				    if(rowNum==0){
				    	// In the first row of column 0, codes of 26 and above are skipped, so a
				    	// block cannot begin with a column end or a repeat.
				    	if(c<26){
				    		// Code mapping: 3 becomes '3', 12 becomes 42 ('*'), and any code from
				    		// 18 to 25 becomes ':'.
				    		if(c<10){c+=48;//48-57 0-9

				    		}
				    		else{
				    			if(c<18){
				    				c+=30;//40-47
				    			}
				    			else{
				    				c=58;//58 ':'
				    			}
				    		}
				    		curL=""+(char)c;
				    		linesV.addElement(curL);
				    		rowNum++;
				    		pc=c;
				    	}
				    }
					else{
						if(c<26){
							if(c<10){c+=48;//48-57 0-9

							}
							else{
					    		if(c<18){c+=30;//40-47

					    		}
					    		else{
					    			c=58;//58 ':'
					    		}
					    	}
							curL=""+(char)c;
							linesV.addElement(curL);
							rowNum++;
							pc=c;
						}
						else{
							if(c==26)
							{// end of column
								colNum++;
								if(colNum==wdth){
									colNum=0;
									// The block's row count is taken from the column just closed,
									// the last one, and the next block's lines start after it.
									prevBlRowNum+=rowNum;
								}
								rowNum=0;
							}
							else
							{
								// repeat previous char
								int rAm=(c-25);
								for(int i=0;i<(rAm-1);i++){
									curL=""+(char)pc;
						    		linesV.addElement(curL);
									rowNum++;
								}
							}
						}
					}
				}
				else{
					//colNum>0
					if(rowNum==0){
						if(c<26){
				    		if(c<10){c+=48;

				    		}
				    		else{
				    			if(c<18){
				    				c+=30;
				    			}
				    			else{
				    				c=58;//58 ':'
				    			}
				    		}
				    		// This appends to the line that column 0 created on the same row. A
				    		// later column with more rows than column 0 has no line to extend, and
				    		// elementAt throws.
				    		curL=((String)linesV.elementAt(prevBlRowNum+rowNum))+(char)c;
							linesV.setElementAt(curL,prevBlRowNum+rowNum);
							rowNum++;
							pc=c;
						}
					}
					else{
						if(c<26){
							if(c<10){c+=48;

							}
							else{
					    		if(c<18){c+=30;
					    		}
					    		else{
					    			c=58;//58 ':'
					    		}
					    	}
							curL=((String)linesV.elementAt(prevBlRowNum+rowNum))+(char)c;
							linesV.setElementAt(curL,prevBlRowNum+rowNum);
							rowNum++;
							pc=c;
						}
						else{
							if(c==26)
							{// end of column
								colNum++;
								if(colNum==wdth){
									colNum=0;
									prevBlRowNum+=rowNum;
								}
								rowNum=0;
							}
							else
							{
								// repeat previous char
								int rAm=(c-25);
								for(int i=0;i<(rAm-1);i++){
									// In later columns, a repeat appends pc to consecutive
									// existing lines instead of creating new ones.
									curL=((String)linesV.elementAt(prevBlRowNum+rowNum))+(char)pc;
									linesV.setElementAt(curL,prevBlRowNum+rowNum);
									rowNum++;
								}
							}
						}
					}
				}
			}
			try{
				bais.close();
			}
			catch(IOException ioex)
			{
				
			}
		}
		return linesV;
	}

	
	
	 /**
	  * Elements are copied in order; dcmprsS puts only Strings into the Vector.
	  */
	 public String[] converVectorToBmString(Vector linesV){
    	 String returnArrString[] = new String[linesV.size()];
    	 for (int i=0;i<linesV.size();i++)
    	 {
    		 returnArrString[i] = (String)linesV.elementAt(i);
    	 }
    	 return returnArrString;
     }
	
}

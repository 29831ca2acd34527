/*
 * Holds one fixed-width byte field of a row, sized by its column, and writes it to a stream in a
 * form chosen by the column type. Integer, fixed and price fields are digit text whose leading
 * padding is trimmed: fixed puts a point before the last two digits, and price puts one before the
 * last decnum digits. decnum comes lazily from the owning row's SECBOARD and SECCODE cells. The
 * copy and read methods stamp both the cell and its row with a modification time.
 */
package mice.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mice.metadata.Column;

import util.DataConvert;

public class Cell
{
	private Column column;
	private Row row;
	private byte[] data;
	/**
	 * Zero-filled buffer of the same size, used when equals is given null, so equals(null) is true
	 * for an all-zero cell.
	 */
	private byte[] empty;
	/**
	 * -1 means not yet computed; getDecNum fills it on first use.
	 */
	private int decnum = -1;
	private long lastModify;
	/**
	 * Scratch output for makeInt, makeFixed and makePrice; each call replaces it with a new array
	 * and returns that array.
	 */
	private byte[] correct_data;
	private int len;
	
	public Cell(Column column, Row row)
	{
		this.column = column;
		this.row = row;
		data = new byte[column.getSize()];
		empty = new byte[column.getSize()];
		len = data.length;
	}
	
	/**
	 * The clone shares the column and the owning row reference, so copies into the clone also
	 * update that row's modify time.
	 */
	public Cell cloneCell()
	{
		Cell cellClone = new Cell(column, row);
		byte[] cloneData = cellClone.getData();
		System.arraycopy(data, 0, cloneData, 0, data.length);
		
		cellClone.setLastModify(lastModify);
		cellClone.setDecNum(getDecNum());
		
		return cellClone;
	}
	
	/**
	 * Overloads rather than overrides Object.equals; it compares byte by byte over this cell's
	 * length, so the other cell must be at least as long.
	 */
	public boolean equals(Cell cell)
	{
		byte[] compareData = empty;
		if (cell != null)
			compareData = cell.getData();
		
		for (int i=0; i<data.length; i++)
		{
			if (data[i] != compareData[i])
				return false;
		}
		
		return true;
	}
	
	public long getLastModify()
	{
		return lastModify;
	}
	
	public int getDecNum()
	{
		if (decnum == -1)
		{
			String key = row.getKeyForDecNum();
			decnum = DataConvert.getDecimal(key);
		}
		return decnum;
	}
	
	public void setDecNum(int decnum)
	{
		this.decnum = decnum;
	}
	
	public void setLastModify(long modifytime)
	{
		lastModify = modifytime;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	/**
	 * newdata may be shorter than the cell, which leaves the tail unchanged, but it must not be
	 * longer or arraycopy throws; locking on the buffer keeps concurrent copies and reads from
	 * interleaving.
	 */
	public void copyData(byte[] newdata)
	{
		synchronized (data)
		{
			System.arraycopy(newdata, 0, data, 0, newdata.length);
		}
		
		lastModify = System.currentTimeMillis();
		row.setModifyTime(lastModify);
	}
	
	/**
	 * Keeps the source cell's timestamp instead of the current time.
	 */
	public void copyData(Cell cell)
	{
		byte[] newdata = cell.getData();
		synchronized (data)
		{
			System.arraycopy(newdata, 0, data, 0, newdata.length);
		}
		lastModify = cell.getLastModify();
		row.setModifyTime(lastModify);
	}
	
	public void readData(InputStream in) throws IOException
	{
		synchronized (data)
		{
			in.read(data);
		}
		
		lastModify = System.currentTimeMillis();
		row.setModifyTime(lastModify);
	}
	
	public Column getColumn()
	{
		return column;
	}
	
	@Override
	public String toString()
	{
		// trim removes every leading and trailing char at or below space, zero bytes included.
		return (new String(data)).trim();
	}
	//HHMMSS -> HH:MM:SS
	private byte[] makeTime()
	{
		// For a 6-byte field the result is 8 bytes: 093015 gives 09:30:15.
		byte[] newdata = new byte[data.length+2];
		newdata[0]=data[0];
		newdata[1]=data[1];
		newdata[2]=':';
		newdata[3]=data[2];
		newdata[4]=data[3];
		newdata[5]=':';
		newdata[6]=data[4];
		newdata[7]=data[5];
		return newdata;
	}
  
	//YYYYMMDD -> MM.DD.YYYY
	private byte[] makeDate()
	{
		// An 8-byte field gives 10 bytes, with the year moved to the end.
		byte[] newdata = new byte[data.length+2];
		newdata[0]=data[4];
		newdata[1]=data[5];
		newdata[2]='.';
		newdata[3]=data[6];
		newdata[4]=data[7];
		newdata[5]='.';
		newdata[6]=data[0];
		newdata[7]=data[1];
		newdata[8]=data[2];
		newdata[9]=data[3];
		return newdata;
	}	
	
	//отрезает незначащие нули
	public byte[] makeInt()
	{
		
		// Skips leading bytes that are neither minus nor a digit above 0, so padding spaces, zero
		// bytes and zeros go, while a leading minus stops the scan at once. Example: 00120 gives
		// 120 followed by two zero bytes, since the buffer keeps len bytes.
		correct_data = new byte[len];
		//смотрим на сущ значащему 
		int i=0;
		while (i<len && !((data[i]=='-')|(data[i]>'0'))) i++;	
		//значимы элемент 
		if (i==len)
		{
			// Reached when no significant byte was found; the last byte is then never above 0, so
			// the result is a single 0.
			if (data[len-1]>'0')
				correct_data[0] = data[len-1];
			else
				correct_data[0] = '0';	
			
		}
		else
		{
			System.arraycopy(data, i, correct_data, 0, len-i);
		}	
		return correct_data;	
	}
	
	//отрезает незначащие нули 
	public byte[] makeFixed()
	{
		// Example: 0001250 has integer part 00012, which trims to 12, and fraction 50, giving
		// 12.50 in an 8-byte buffer.
		int intLen = len-2;
		correct_data = new byte[len+1];
	//смотрим на сущ значащему 
		int i=0;
		while (i<intLen && !((data[i]=='-')|(data[i]>'0'))) i++;
		//значимы элемент 
		if (i==intLen)
		{
			if (data[intLen-1]>'0')
				correct_data[0] = data[intLen-1];
			else
				correct_data[0] = '0';
			i = intLen-1;	//the point goes after this one digit
		}
		else
		{
			System.arraycopy(data, i, correct_data, 0, intLen-i);
		}
		// The point and both fraction digits are added only if either digit is above 0, so 0001200
		// gives just 12.
		if (data[intLen]>'0'|data[intLen+1]>'0')
		{
			correct_data[intLen-i] = '.';
			correct_data[intLen-i+1] = data[intLen];
			correct_data[intLen-i+2] = data[intLen+1];
		}
		return correct_data;
	}
	//отрезает незначащие нули
	public byte[] makePrice(int decnum)
	{	
		// Example: with len 8, decnum 3 and data 00012050, the integer part is 12 and the point
		// goes at index 2; fraction 050 has a nonzero digit, so the result is 12.050, while a
		// fraction of 000 would give 12.
		int intLen = len-decnum;
		correct_data = new byte[len+1];	
		int i=0;
		while (i<intLen && !((data[i]=='-')|(data[i]>'0'))) i++;
		//значимы элемент	
		if (i==intLen)
		{
			if (data[intLen-1]>'0')
				correct_data[0] = data[intLen-1];
			else
				correct_data[0] = '0';
			i = intLen-1;	//the point goes after this one digit
		}
		else
		{
			System.arraycopy(data, i, correct_data, 0, intLen-i);
		}
		
		//если дробной части нет
		if (decnum==0) return correct_data;	
		int pointPos = intLen-i;	
		for(i=intLen; i<len; i++)
		{
			if (data[i]>'0') break;
		}
		
		if (i==len)	//если только нули
		{
			if (data[len-1]>'0')
			{
				correct_data[pointPos]='.';
				correct_data[pointPos+1] = data[len-1];
			}
		}
		else
		{
			correct_data[pointPos]='.';
			System.arraycopy(data, intLen, correct_data, pointPos+1, decnum);

		}
		return correct_data;
	}
	
	/**
	 * Write data in appropriate type
	 */
	public void write(OutputStream out) throws IOException
	{
		// For integer, fixed and price types the whole scratch buffer is written, including the
		// zero bytes after the digits; strings and unknown types go out raw at full width.
		switch (column.getType())
		{
			case Column.ftInteger: //int 
				out.write(makeInt());
				break; 
			case Column.ftFixed: //fixed 
				out.write(makeFixed());
				break;
			case Column.ftFloat: //price
				out.write(makePrice(getDecNum()));
				break;
			case Column.ftDate: //date
				out.write(makeDate());
				break;
			case Column.ftTime: //time
				out.write(makeTime());
				break;
			case 6: //string
			default:
				out.write(data);
		}
	}
	
}

/*
 * Asks the server when the password was last changed and delivers the answer as a Date. It is
 * unregistered after one reply, like ChangePassword. The reply is either "false" with an optional
 * tab-separated reason, or a timestamp that sdf reads in a fixed UTC+4 zone.
 */
package elvovia.connect.acc_managment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import elvovia.connect.client_api.ConnectionClientAPI;
import elvovia.connect.client_api.interf.IGetPassLastChangeTimeInterface;
import elvovia.connect.client_api.interf.ISimpleNetworkInterface;

public class GetLastPassChangeTime implements ISimpleNetworkInterface {

	protected ConnectionClientAPI cc;
	protected IGetPassLastChangeTimeInterface interf;
	protected SimpleDateFormat sdf;

	public GetLastPassChangeTime(
			IGetPassLastChangeTimeInterface interf,
			ConnectionClientAPI cc) {
		this.interf = interf;
		this.cc = cc;
		// The pattern uses underscores between fields and a double underscore between the date
		// part and the time part.
		sdf = createDateFormat("yyyy_MM_dd__HH_mm_ss");
	}

	@Override
	public byte[][] getCommands() {
		byte[][] ret=new byte[1][];
		ret[0]=
			("GetLastPassChangeTime\t"+"\r").getBytes();
		return ret;
	} 

	@Override
	public void reciveAnswers(byte[][] data) {
		cc.removeSink(this);
		String ret=new String(data[0]);
		// Any reply that does not start with "false" counts as success, so parsing the date is the
		// only check on it.
		if(ret.startsWith("false")){
			String s[]=ret.split("\t");
			if(s.length<2){
				interf.getIsFailed("server does not support it");	
			}else{
				interf.getIsFailed(s[1]);
			}
		}else{
			// success
			Date ret_date=null;
			try {
				// DateFormat.parse(String) reads from the start and may ignore trailing text, such
				// as a line ending after the timestamp.
				ret_date=sdf.parse(ret);
			} catch (Exception e) {
				System.err.println("GetLastPassChangeTime::reciveAnswers cant parse date from server! using now value. ");
				// A timestamp that cannot be parsed is still reported as success, with the current
				// time.
				ret_date=new Date();
			}
			interf.getIsSuccessful(ret_date);
		}
	}


	private static SimpleTimeZone createSimpleTimeZone(){
		String useTzId="MSK";
		// The offset is fixed at 4*60*60*1000 = 14,400,000 ms with no daylight rule; the ID string
		// is only a label.
		return new SimpleTimeZone(4*60*60*1000, useTzId);
	}

	private static SimpleDateFormat createDateFormat(String pattern) {
		// Installing this calendar makes the parsed fields count as local time in that fixed zone.
		GregorianCalendar gc = new GregorianCalendar(createSimpleTimeZone());
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		dateFormat.setCalendar(gc);
		dateFormat.applyPattern(pattern);
		return dateFormat;
	}
}

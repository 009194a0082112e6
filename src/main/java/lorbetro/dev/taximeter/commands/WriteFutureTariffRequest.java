/*
 * Wraps a tariff image in one frame. The constructor keeps the given array and picks a four-byte
 * length field from its size. getBytes then writes the expected reply length and header and
 * appends every image byte. The array is referenced, not copied, so later changes to it appear in
 * the frame. A private helper reads such an image from a file path.
 */
package lorbetro.dev.taximeter.commands;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import lorbetro.log.Log;

public class WriteFutureTariffRequest extends HaleRequest {
	
	private final String TAG = WriteFutureTariffRequest.class.getSimpleName();

	private byte[] fileData;

	public WriteFutureTariffRequest(byte fileData[]) {
		Log.d(TAG,"write future tariff data = " + fileData.length);
		esc = 0x04;
		pra = (byte)0xa7;
		onr = 0x00;
		mnr = new byte[] {0x00,0x02};

		expLength = 8;

		this.fileData = fileData;

		// For the four listed sizes, the field is 0x80, 0x00 and then the size in two big-endian
		// bytes; 2368, for example, is 0x0940. Any other size sends four zero bytes.
		switch(this.fileData.length){
		case 2368:
			dlc = new byte[] {(byte) 0x80,0x00,0x09,0x40};
			break;
		case 1792:
			dlc = new byte[] {(byte) 0x80,0x00,0x07,0x00};
			break;
		case 1216:
			dlc = new byte[] {(byte) 0x80,0x00,0x04,(byte) 0xc0};
			break;
		case 640:
			dlc = new byte[] {(byte) 0x80,0x00,0x02,(byte) 0x80};
			break;
		default:
			dlc = new byte[] {0x00,0x00,0x00,0x00};
			break;
		}
	}

	/**
	 * The buffer is sized to the file length and returned even after a logged
	 * FileNotFoundException or IOException, with unread bytes left as zero.
	 */
	private byte[] loadTariffFile(String tariffPath){

		Log.d(TAG,"Reading in binary file " + "named : " + tariffPath);
		File fileToRead = new File(tariffPath);

		Log.d(TAG,"File size: " + fileToRead.length());
		byte[] bytes = new byte[(int) fileToRead.length()];
		InputStream in = null;

		try {
			int totalBytesRead = 0;
			try {
				in = new BufferedInputStream(new FileInputStream(fileToRead));

				//read till end of the file
				while( totalBytesRead < bytes.length ){
					//it's possible that only partial reading is done, so
					//take care of how many bytes are really read
					int bytesRemaining = bytes.length - totalBytesRead;
					// read may return fewer bytes than asked, so the offset advances only by what
					// came back.
					int bytesRead = in.read(bytes, totalBytesRead, bytesRemaining); 
					if (bytesRead > 0){
						totalBytesRead = totalBytesRead + bytesRead;
					}
				}
				Log.d(TAG,"Num bytes read: " + totalBytesRead);
			}
			finally {
				Log.d(TAG,"Closing input stream.");
				if (in != null) {
					in.close();
				}
			}
		}
		catch (FileNotFoundException ex) {
			Log.e(TAG,"File not found!",ex);
		}
		catch (IOException ex) {
			Log.e(TAG,"IO exception",ex);
		}

		return bytes;
	}

	@Override
	public byte[] getBytes() {
		// The header takes 11 bytes, so images up to 2989 bytes fit. The result is trimmed to rdx,
		// giving 2379 bytes for a 2368-byte image.
		byte plns[] = new byte[3000];
		int rdx = 0;
		int xat = 0;
		plns[rdx++] = (byte)(expLength & 0x00ff);
		plns[rdx++] = (byte)((expLength & 0xff00) >> 8);
		plns[rdx++] = esc;
		plns[rdx++] = pra;
		plns[rdx++] = onr;
		xat = 0;
		
		while(xat < mnr.length){
			plns[rdx++] = mnr[xat++];
		}
		
		xat = 0;
		
		while(xat < dlc.length){
			plns[rdx++] = dlc[xat++];
		}
		
		xat = 0;
		
		while(xat < fileData.length){
			plns[rdx++] = fileData[xat++];
		}
		
		byte[] plnsNew = new byte[rdx];
		System.arraycopy(plns, 0, plnsNew, 0, rdx);
		return plnsNew;
	}
}

/*
 * Java bindings and a demo for a card reader whose operations are native methods loaded from the
 * MWRFJAVAAPI library. rf_init opens a port and returns an int handle, and most other calls take
 * that handle as icdev and return a short status, where main treats 0 as success. Results are read
 * back through public fields with getters, such as _Snr, _Data, _HexData and _Value, which main
 * reads only after the matching call returned 0. main walks one card through beep, detect,
 * authenticate, block write and read-back, value-block updates, halt and exit.
 */
package com.belnotra;

public class MWRFJavaAPI
{
	/**
	 * Returns a handle, not a status; main treats a negative result as failure and passes any
	 * other value as icdev to every later call on this reader.
	 */
	public native int	rf_init(short port, int baud);
	public native short	rf_exit(int icdev);	
	public native short	rf_config(int icdev,short typ,short v);	
	public native short	rf_request(int icdev,short mode);
	
	/**
	 * Each public field paired with a getter holds a result and is read after a native call
	 * instead of being returned; the fields are per instance, so one instance's results do not mix
	 * with another's.
	 */
	public int TagType;
	public int getTagType( ) {return(TagType);	}
	
	public native short	rf_anticoll(int icdev,short bcnt);
	
	public long _Snr;
	public long getSnr( ) {return(_Snr);	}
	public native short	rf_select(int icdev,long snr);
	
	public short _Size;
	public short getSize( ) {return(_Size);	}

	public native short	rf_authentication(int icdev,short mode,short sec);
	public native short	rf_halt(int icdev);
	public native short	rf_read(int icdev,short secadr);
	
	public char[] _Data;
	public char[] getData( ) {return(_Data);	}

	public native short	rf_read_hex(int icdev,short secadr);
	
	public char[] _HexData;
	public char[] getHexData( ) {return(_HexData);	}

	public native short	rf_write(int icdev,short secadr,char[] data);
	public native short	rf_write_hex(int icdev,short secadr,char[] data);
	public native short	rf_load_key(int icdev,short mode,short secnr,char[] nkey);
	public native short	rf_load_key_hex(int icdev,short mode,short secnr,char[] nkey);
	public native short	rf_increment(int icdev,short adr,long va);
	public native short	rf_decrement(int icdev,short adr,long va);
	public native short	rf_decrement_ml(int icdev,int mlva);
	public native short	rf_restore(int icdev,short adr);
	public native short	rf_transfer(int icdev,short adr);
	public native short	rf_card(int icdev,short mode);
	public native short	rf_initval(int icdev,short adr,long value);
	public native short	rf_initval_ml(int icdev,int mlvalue);
	public native short	rf_readval(int icdev,short adr);
	
	public long _Value;
	public long getValue( ) {return(_Value);	}
	
	public native short	rf_readval_ml(int icdev);
	
	public int _MlValue;
	public int getMlValue( ) {return(_MlValue);	}
	
	public native short	rf_changeb3(int icdev,short secnr,char[] OldKeyA,
	short gA,short gB,short gC,short gI,short SB,char[] NewKeyA);
	public native short	rf_get_status(int icdev);
	
	public String _Status;
	public String getStatus() {return(_Status);	}
	
	public native short	rf_clr_control_bit(int icdev,short bnr);
	public native short	rf_set_control_bit(int icdev,short bnr);
	public native short	rf_reset(int icdev,int msec);
	public native short	rf_HL_decrement(int icdev,short snrmode,short adr,long va,long snr);
	
	public long _NValue;
	public long getNValue( ) {return(_NValue);	}
	
	public long _NSnr;
	public long getNSnr( ) {return(_NSnr);	}
	
	
	public native short	rf_HL_increment(int icdev,short snrmode,short adr,long va,long snr);
	public native short	rf_HL_write(int icdev,short snrmode,short adr,long snr,char[] data);
	public native short	rf_HL_writehex(int icdev,short snrmode,short adr,long snr,char[] data);
	public native short	rf_HL_read(int icdev,short snrmode,short adr,long snr);
	public native short	rf_HL_readhex(int icdev,short snrmode,short adr,long snr);
	public native short	rf_HL_initval(int icdev,short snrmode,short adr,long snr);
	public native short	rf_beep(int icdev,short time);
	public native short	rf_disp8(int icdev,short mode,char[]  data);
	public native short	rf_disp(int icdev,short mode,short times);
	/**
	 * Unlike the reader calls, rf_encrypt, rf_decrypt, lib_ver, set_host_check and set_host_485
	 * take no icdev handle.
	 */
	public native short	rf_encrypt(char[] key,char[] ptrsource,int mode);
	
	/**
	 * Output buffer read through getPtrDest, declared between rf_encrypt and rf_decrypt.
	 */
	public char[] ptrDest;
	public char[] getPtrDest( ) {return(ptrDest);	}
	
	public native short	rf_decrypt(char[] key, char[] ptrsource,int mode);
	public native short	rf_HL_authentication(int icdev,short mode,long snr,short secnr,short key);
	public native short	rf_srd_eeprom(int icdev,short adr,short len);
	
	public char[] rec_buffer; 
	public char[] getRec_buffer( ) {return(rec_buffer);	}

	public native short	rf_swr_eeprom(int icdev,short adr,short len,char[] data);
	public native short	rf_srd_snr(int icdev,short secnr);
	public native short	rf_check_write(int icdev,long TagNumber,short blk,short SecReg,char[] MiMa);
	public native short	rf_check_writehex(int icdev,long TagNumber,short blk,short SecReg,char[] MiMa);
	
	public native short	rf_authentication_2(int icdev,short Keymode,short blknr,short ikey);
	public native short	rf_decrement_transfer(int icdev,short adr,long va);
	public native short	rf_setport(int icdev,short scl);
	public native short	rf_getport(int icdev);
	
	public char receive_data;
	public char getReceive_data( ) {return(receive_data);	}


	public native short	rf_gettime(int icdev);
	
	public char[] _time;
	public char[] getTime( ) {return(_time);	}

	
	public native short	rf_gettimehex(int icdev);
	public native short	rf_settime(int icdev,char[] times);
	public native short	rf_settimehex(int icdev,char[] times);
	public native short	rf_setbright(int icdev,short scl);
	public native short	rf_ctl_mode(int icdev,short mode);
	public native short	rf_disp_mode(int icdev,short mode);
	public native short	lib_ver();
	
	public String str_ver;
	public String getStr_ver( ) {return(str_ver);	}
	
	public native short	rf_comm_check(int icdev,short mode);
	public native short	set_host_check(short mode);
	public native short	set_host_485(short mode);
	public native short	rf_set_485(int icdev,short mode);

	/**
	 * Runs once at class initialization, before any native method can be called; if the library
	 * cannot be found, loadLibrary throws UnsatisfiedLinkError and the class is unusable.
	 */
	static
	{
		System.loadLibrary("MWRFJAVAAPI");
	}

	public static void main(String argv[])
	{
		System.out.println("Begining of running M1 card example.");
		int icdev;
		short st;
		MWRFJavaAPI LxApi =new MWRFJavaAPI();
		// Port 0 and 115200 baud are hard-coded; the handle is checked only after two more lines.
		icdev=LxApi.rf_init((short)0,115200);
		long snr;
		System.out.println("open com");
		short beepnum=30;
		short auth_mode=0;
		short blk_adr;
		char data_buffer[]=new char[16];
		
		String temp_str = null;
		// Returning here skips rf_halt and rf_exit, which is consistent since no device was
		// opened.
		if(icdev<0)
		{
		    System.out.println("\nCann't get device id.");
		    return ;
		}
		st=LxApi.rf_beep(icdev,beepnum);
		// main reads the serial number only after this returns 0; any other status skips the whole
		// card section and goes straight to halt and exit.
		st=LxApi.rf_card(icdev,(short)1);
		
		if(st==0)  //operation success
		{
			snr=LxApi.getSnr();
			System.out.println("The Card Snr is " + snr);
			// auth_mode 0 and sector 1 are passed as is; the block 4 and block 5 steps run only
			// when this returns 0.
			st= LxApi.rf_authentication(icdev,auth_mode,(short)1);
			if(st==0)
			{
				System.out.println("Key authentication was passed.");
				data_buffer=new char[16];
				temp_str = "1234567890123456";
				// Copies exactly 16 chars; getChars throws IndexOutOfBoundsException if the string
				// is shorter or the buffer smaller, so the literal and the array length must
				// change together.
				temp_str.getChars(0, 16, data_buffer,0); 
				blk_adr=4;
				st=LxApi.rf_write(icdev,blk_adr,data_buffer);
				if(st==0)
				{
					System.out.println("1234567890123456 was written into 4 block.");
					// The read-back uses the same block address, 4, so the printed data can be
					// compared with what was written.
					st=LxApi.rf_read(icdev,blk_adr);
					if(st==0)
					{
						temp_str = new String(LxApi.getData());
						System.out.println("The data from 4 block are " + temp_str);
					}
				}
				else
				{
					System.out.println("Writing data was fail.");
				}
				// The hex variant is given a fresh 32-char buffer, twice the 16 chars passed to
				// rf_write, filled from a 32-char literal.
				data_buffer=new char[32];
				temp_str = "12345678901234567890123456789012";
				temp_str.getChars(0, 32, data_buffer,0);
				blk_adr=5;
				st=LxApi.rf_write_hex(icdev, blk_adr, data_buffer);
				if(st==0)
				{
					System.out.println("12345678901234567890123456789012 was written into 5 block.");
					st=LxApi.rf_read_hex(icdev, blk_adr);
					if(st==0)
					{
						temp_str = new String(LxApi.getHexData());
						System.out.println("The data from 5 block are " + temp_str);
					}
				}
				else
				{
					System.out.println("Writing(hex) data was fail.");
				}

			}
			else
			{
				System.out.println("Key authentication was fail.");
			}
			// The value-block steps sit after the authentication if/else, so they run whether
			// authentication passed or failed.
			blk_adr=6;
			st = LxApi.rf_initval(icdev, blk_adr, 1000);
	    	if(st==0)
	    	{
	    		st = LxApi.rf_readval(icdev,blk_adr);
	    		if(st==0)
	    		{
	    			System.out.println("The data of block 6 is " + LxApi.getValue());
	    		}
	    		// st is reused: if the increment fails, st stays nonzero, so the next check skips
	    		// the print, but the decrement below is still attempted.
	    		st = LxApi.rf_increment(icdev, blk_adr, 100);
	    		if(st==0)
	    		{
	    			st = LxApi.rf_readval(icdev,blk_adr);
	    		}
	    		else
	    		{
	    			System.out.println("Fail to add 100 to block 6.");
	    		}
	    		// Also skipped when the increment succeeded but the follow-up rf_readval failed,
	    		// since that call overwrote st.
	    		if(st==0)
	    		{
	    			System.out.println("After adding 100,the data of block 6 is " + LxApi.getValue());
	    		}
	    		// Same pattern as the increment: the print below depends on both the decrement and
	    		// its read-back returning 0.
	    		st = LxApi.rf_decrement(icdev, blk_adr, 50);
	    		if(st==0)
	    		{
	    			st = LxApi.rf_readval(icdev,blk_adr);
	    		}
	    		else
	    		{
	    			System.out.println("Fail to decrement 50 from block 6.");
	    		}
	    		if(st==0)
	    		{
	    			System.out.println("After decrementing 50,the data of block 6 is " + LxApi.getValue());
	    		}
	    	}
	    	else
	    	{
	    		System.out.println("Fail to set the value of block 6.");
	    	}
			
		}
		 //close the connection
		st = LxApi.rf_halt(icdev);		
		// Runs whether or not a card was found, as it sits outside the card branch; only the early
		// return for a negative handle skips it.
		st=LxApi.rf_exit(icdev);
		System.out.println("End of running M1 card example.");
	}
}

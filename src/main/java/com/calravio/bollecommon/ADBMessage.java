/*
 * Holds one message's command, two arguments and its own copy of the payload, with data_check and
 * magic left at zero.
 */
package com.calravio.bollecommon;

class ADBMessage {
	int command;
	int arg0;
	int arg1;
	int data_length;
	int data_check;
	int magic;
	byte[] data;

	public ADBMessage(int command, int arg0, int arg1, int data_length,
			byte[] data) {
		this.command = command;
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.data_length = data_length;

		data_check = 0;
		magic = 0;
		// The given array must hold at least data_length bytes or the copy throws
		// ArrayIndexOutOfBoundsException; any bytes past data_length are dropped.
		this.data = new byte[data_length];
		for (int i = 0; i < data_length; i++) {
			this.data[i] = data[i];
		}
	}

}

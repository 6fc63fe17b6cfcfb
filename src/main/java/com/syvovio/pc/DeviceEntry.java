/*
 * Holds one discovered device's address and display label and serializes them by hand.
 * writeExternal writes the address and then the label, each as a reversed StringBuffer.
 * readExternal reads them back in that same order and reverses each one again, so the two methods
 * must keep the same order.
 */
package com.syvovio.pc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 保存地址和名称
 * 
 */
public final class DeviceEntry implements Externalizable {

	private String label;
	private String address;

	public DeviceEntry() {
	}

	public DeviceEntry(String address, String label) {
		this.label = label;
		this.address = address;
	}

	public final String getAddress() {
		return address;
	}

	public final String getLabel() {
		return label;
	}

	@Override
	public final void readExternal(ObjectInput oi) throws IOException,
			ClassNotFoundException {
		this.address = ((StringBuffer) oi.readObject()).reverse().toString();
		this.label = ((StringBuffer) oi.readObject()).reverse().toString();
	}

	@Override
	public final void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeObject(new StringBuffer(this.address).reverse());
		oo.writeObject(new StringBuffer(this.label).reverse());
	}
}

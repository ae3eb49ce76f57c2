package com.pelrolio.print_usb_otg_unity;

public final class R {
	private R() {}
}

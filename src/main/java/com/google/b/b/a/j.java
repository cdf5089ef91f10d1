/*
 * Converts java.sql.Time values to and from text in the 12-hour pattern "hh:mm:ss a", which
 * includes an AM/PM marker. The factory in field a returns this adapter only for that exact class.
 * Parsing and formatting share one SimpleDateFormat, so both conversion methods are synchronized.
 */
package com.google.b.b.a;

import com.google.b.u;
import com.google.b.x;
import com.google.b.y;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class j extends x {
	public static final y a = new y() {
		@Override
		public <T> x<T> a(com.google.b.f gson, com.google.b.c.a_2<T> type) {
			// Only the exact Time class matches; subclasses fall through to null.
			return type.a() == Time.class ? (x<T>) new j() : null;
		}
	};
	private final DateFormat b_3 = new SimpleDateFormat("hh:mm:ss a");

	@Override
	public void a(com.google.b.d.c writer, Object value) throws IOException {
		a(writer, (Time) value);
	}

	@Override
	public Object b(com.google.b.d.a_2 reader) {
		return a(reader);
	}

	public synchronized Time a(com.google.b.d.a_2 in) {
		Time time;
		if (in.f() == com.google.b.d.b.NULL) {
			in.j();
			time = null;
		} else {
			try {
				// The pattern holds no date fields, so the parsed instant falls on the epoch day
				// in the default time zone.
				Date date = this.b_3.parse(in.h());
				time = new Time(date.getTime());
			} catch (ParseException e) {
				throw new u(e);
			}
		}
		return time;
	}

	public synchronized void a(com.google.b.d.c out, Time value) throws IOException {
		// A null Time is written as a null string, not formatted.
		String timeString = value == null ? null : this.b_3.format(value);
		out.b(timeString);
	}
}

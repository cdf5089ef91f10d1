/*
 * Converts java.sql.Date values to and from text in the pattern "MMM d, yyyy". The factory in
 * field a supplies this adapter only for that exact class. Each adapter owns one formatter, and
 * both conversion methods are synchronized because a SimpleDateFormat keeps mutable parsing state.
 */
package com.google.b.b.a;

import com.google.b.u;
import com.google.b.x;
import com.google.b.y;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class i extends x {
	public static final y a = new y() {
		@Override
		public <T> x<T> a(com.google.b.f gson, com.google.b.c.a_2<T> type) {
			// Exact class equality, so subclasses of java.sql.Date are not matched.
			return type.a() == Date.class ? (x<T>) new i() : null;
		}
	};
	/**
	 * Created with the default locale, so the month abbreviations it writes and accepts follow
	 * that locale.
	 */
	private final DateFormat b_3 = new SimpleDateFormat("MMM d, yyyy");

	@Override
	public void a(com.google.b.d.c writer, Object value) throws IOException {
		a(writer, (Date) value);
	}

	@Override
	public Object b(com.google.b.d.a_2 reader) {
		return a(reader);
	}

	public synchronized Date a(com.google.b.d.a_2 in) {
		Date date;
		// A JSON null is consumed and yields null instead of being parsed.
		if (in.f() == com.google.b.d.b.NULL) {
			in.j();
			date = null;
		} else {
			try {
				// The parsed java.util.Date is converted through its millisecond value, because
				// the format returns java.util.Date, not the SQL type.
				long utilDate = this.b_3.parse(in.h()).getTime();
				date = new Date(utilDate);
			} catch (ParseException e) {
				throw new u(e);
			}
		}
		return date;
	}

	public synchronized void a(com.google.b.d.c out, Date value) throws IOException {
		// A null value is passed on as a null string instead of being formatted.
		String dateString = value == null ? null : this.b_3.format(value);
		out.b(dateString);
	}
}

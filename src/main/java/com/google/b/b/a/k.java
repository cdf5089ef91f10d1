/*
 * Wraps a field's adapter so that writing can follow the runtime class of the value. Reading
 * always goes straight to the delegate. Writing asks the context for an adapter of the value's
 * class when the declared type is Object, a type variable or a plain class. The reflective adapter
 * for that class wins only if the declared adapter was reflective too.
 */
package com.google.b.b.a;

import com.google.b.x;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class k<T> extends x<T> {
	private final com.google.b.f a;
	private final x<T> b;
	private final Type c;

	k(com.google.b.f gson, x<T> delegate, Type declaredType) {
		this.a = gson;
		this.b = delegate;
		this.c = declaredType;
	}

	@Override
	public T b(com.google.b.d.a_2 in) {
		return this.b.b(in);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void a(com.google.b.d.c out, T value) throws IOException {
		x chosen = this.b;
		Type runtimeType = a(this.c, value);
		// Identity comparison: a declared class equal to the value's own class keeps the delegate
		// without another lookup.
		if (runtimeType != this.c) {
			chosen = this.a.a(com.google.b.c.a_2.a(runtimeType));
			// keep the declared adapter unless it is the reflective one as well
			if ((chosen instanceof h.a_2) && (!(this.b instanceof h.a_2))) {
				chosen = this.b;
			}
		}
		chosen.a(out, value);
	}

	private Type a(Type type, Object value) {
		boolean accept = type == Object.class || type instanceof TypeVariable
				|| type instanceof Class;
		
		// Example: a field declared as Object that holds a String resolves to String.class.
		// Parameterized or array generic types, and null values, keep the declared type.
		if (value != null && accept) {
			return value.getClass();
		}
		return type;
	}
}

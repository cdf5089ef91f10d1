/*
 * Serializes and deserializes objects of any reference type by reflection. The factory walks the
 * class and its superclasses and keeps each field that the excluder allows in at least one
 * direction. Those fields go into a map keyed by JSON name, and the map and an object constructor
 * are handed to the adapter. Reading builds an empty instance and sets fields by name as they
 * arrive. Writing emits one entry per serializable bound field, in map order.
 */
package com.google.b.b.a;

import com.google.b.u;
import com.google.b.x;
import com.google.b.y;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public final class h implements y {
	private final com.google.b.b.c a;
	private final com.google.b.e b_3;
	private final com.google.b.b.d c;

	public h(com.google.b.b.c constructorConstructor, com.google.b.e gson, com.google.b.b.d excluder) {
		this.a = constructorConstructor;
		this.b_3 = gson;
		this.c = excluder;
	}

	/**
	 * True only when the excluder rejects neither the field's declared type nor the field itself
	 * for the given direction.
	 */
	public boolean a(Field f, boolean serialize) {
		return !this.c.a(f.getType(), serialize) && !this.c.a(f, serialize);
	}

	private String a(Field f) {
		com.google.b.a.b serializedName = f.getAnnotation(com.google.b.a.b.class);
		// An annotation on the field supplies the JSON name directly; without one, the name comes
		// from b_3.a(f).
		return serializedName == null ? this.b_3.a(f) : serializedName.a();
	}

	@Override
	public <T> x<T> a(com.google.b.f context, com.google.b.c.a_2<T> type) {
		a_2<T> adapter = null;
		Class<Object> objectClass = Object.class;
		Class<? super T> raw = type.a();
		// Every class and interface type passes this check; primitive classes do not, so the
		// factory returns null for them.
		if (objectClass.isAssignableFrom(raw)) {
			com.google.b.b.h<T> constructor = this.a.a(type);
			adapter = new a_2<T>(constructor, a(context, type, raw));
		}
		return adapter;
	}

	private b a(final com.google.b.f context, final Field field, final String name,
			final com.google.b.c.a_2<?> fieldType, boolean serialize, boolean deserialize) {
		final boolean isPrimitive = com.google.b.b.i.a(fieldType.a());
		return new b(name, serialize, deserialize) {
			// Resolved once, when the binding is created, and reused for every read and write of
			// this field.
			final x<?> a = context.a(fieldType);

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			void a(com.google.b.d.c writer, Object value) throws IOException, IllegalAccessException {
				Object fieldValue = field.get(value);
				// Writing goes through k so that a value's runtime class can select a different
				// adapter than the declared field type would.
				x t = new k(context, a, fieldType.b());
				t.a(writer, fieldValue);
			}

			@Override
			void a(com.google.b.d.a_2 reader, Object value) throws IllegalAccessException {
				Object fieldValue = a.b(reader);
				// When isPrimitive is set, a null read result is not stored, so the field keeps
				// whatever value it already holds.
				if ((fieldValue != null) || (!isPrimitive))
					field.set(value, fieldValue);
			}
		};
	}

	private Map<String, b> a(com.google.b.f context, com.google.b.c.a_2<?> type, Class<?> raw) {
		Map<String, b> result = new LinkedHashMap<String, b>();
		// An interface yields an empty map, so its adapter writes an empty object and sets nothing
		// when reading.
		if (raw.isInterface())
			return result;

		Type declaredType = type.b();
		// Each pass handles one class, then moves to its generic superclass, resolved against the
		// current type, until Object is reached.
		while (raw != Object.class) {
			Field[] fields = raw.getDeclaredFields();
			for (Field field : fields) {
				boolean serialize = a(field, true);
				boolean deserialize = a(field, false);
				if ((!serialize) && (!deserialize)) {
					continue;
				}
				// Needed so that private fields can be read and set through reflection.
				field.setAccessible(true);
				Type fieldType = com.google.b.b.b.a(type.b(), raw, field.getGenericType());
				b boundField = a(context, field, a(field),
						com.google.b.c.a_2.a(fieldType), serialize, deserialize);

				// Names must be unique across the whole hierarchy; a subclass field and a
				// superclass field that map to the same JSON name make the factory throw.
				b previous = result.put(boundField.g, boundField);
				if (previous != null) {
					throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.g);
				}
			}

			type = com.google.b.c.a_2.a(com.google.b.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
			raw = type.a();
		}
		return result;
	}

	/**
	 * One field binding: g is its JSON name, h allows writing it and i allows reading it.
	 */
	abstract static class b {
		final String g;

		final boolean h;

		final boolean i;

		protected b(String name, boolean serialized, boolean deserialized) {
			this.g = name;
			this.h = serialized;
			this.i = deserialized;
		}

		abstract void a(com.google.b.d.a_2 reader, Object value) throws IllegalAccessException;

		abstract void a(com.google.b.d.c writer, Object value) throws IOException, IllegalAccessException;
	}

	public static final class a_2<T> extends x<T> {
		private final com.google.b.b.h<T> a;
		private final Map<String, b> b_3;

		private a_2(com.google.b.b.h<T> objectConstructor, Map<String, b> boundFields) {
			this.a = objectConstructor;
			this.b_3 = boundFields;
		}

		@Override
		public T b(com.google.b.d.a_2 in) {
			// A JSON null is consumed and returns null without creating an instance.
			if (in.f() == com.google.b.d.b.NULL) {
				in.j();
				return null;
			}

			Object result = this.a.a();
			try {
				in.c();
				while (in.e()) {
					String name = in.g();
					b field = this.b_3.get(name);
					// Names with no binding, or whose binding is not readable, are not set on the
					// result; in.n() is called and the loop continues.
					if ((field == null) || (!field.i)) {
						in.n();
						continue;
					}

					field.a(in, result);
				}
			} catch (IllegalStateException e) {
				throw new u(e);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			in.d();
			return (T) result;
		}

		@Override
		public void a(com.google.b.d.c out, T value) throws IOException {
			if (value == null) {
				out.f();
				return;
			}

			out.d();
			try {
				// LinkedHashMap order means a class's own fields are written before those of its
				// superclasses.
				for (b boundField : this.b_3.values()) {
					if (!boundField.h) {
						continue;
					}

					out.a(boundField.g);
					boundField.a(out, value);
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError();
			}
			out.e();
		}
	}
}

/*
 * BaseEntity gives entities row-level persistence through the cached DAO that a DatabaseHelper
 * holds for the concrete class. Its constructor reads that class from the subclass's generic type
 * argument. Each operation returns true only when exactly one row was affected, and wraps any
 * SQLException in a RuntimeException.
 */
package com.selretro.workforce.ndr.domain;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;

public abstract class BaseEntity<T> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = BaseEntity.class.getSimpleName();
	
	public static final String ID = "_id";
	
	private static final long serialVersionUID = 1L;
	
	private final Class<T> persistentClass;
	
	// Resolves the entity class from the subclass's generic type argument.
	@SuppressWarnings("unchecked")
	public BaseEntity() {
		// This only works when the subclass directly extends BaseEntity with a concrete type; for
		// Approval extends BaseEntity<Approval> it yields Approval.class, while a raw or deeper
		// subclass makes the cast fail at construction.
		this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	public abstract Integer getId();
	
	public boolean upsert(DatabaseHelper helper) {
		try {
			Dao<T, Integer> dao = helper.getCachedDao(persistentClass);
			// A null id means the row was never stored, so it is created; otherwise it is updated,
			// and updating a row that no longer exists affects 0 rows and returns false.
			return ( this.getId() == null ? dao.create((T) this) : dao.update((T) this) ) == 1;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean refresh(DatabaseHelper helper) {
		try {
			return helper.getCachedDao(persistentClass).refresh((T) this) == 1;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean delete(DatabaseHelper helper) {
		try {
			return  helper.getCachedDao(persistentClass).delete((T) this) == 1;
		} catch ( SQLException e ) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean update(DatabaseHelper helper) {
		try {
			return helper.getCachedDao(persistentClass).update((T) this) == 1;
		} catch ( SQLException e ) {
			throw new RuntimeException(e);
		}
	}
}

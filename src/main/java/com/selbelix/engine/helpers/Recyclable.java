package com.selbelix.engine.helpers;

/**
 * The Recyclable interface marks implementing types as objects which need to recycle
 * their underlying resources once they are no longer referenced
 */
public interface Recyclable 
{
	/**
	 * has to increment the internal reference count
	 */
	void retain();

	/**
	 * decrements the internal reference count and recycles if eligible
	 */
	void release();
}

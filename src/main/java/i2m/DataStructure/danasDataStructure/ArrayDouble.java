/*
 * Growable list of primitive doubles backed by an array whose first size slots hold the values;
 * the rest is spare capacity. Appends and inserts grow the array by a fixed chunk when it is full,
 * and getData trims it to exactly size before handing out the array itself.
 */
package i2m.DataStructure.danasDataStructure;

import java.util.Arrays;

public class ArrayDouble implements Cloneable {
	
	/**
	 * Growth step for add, and the capacity used when the constructor gets zero or less.
	 */
	private final int CHUNK_SIZE = 13107;
	private int size;
	private double[] data;
	
	
	public ArrayDouble(int dimArray){
		if(dimArray<=0)
			dimArray=CHUNK_SIZE;
		data=new double[dimArray];
		size=0;
	}
	public ArrayDouble(){
		this(0);
	}
	/**
	 * Clones the backing array, so the two lists never share storage.
	 */
	public ArrayDouble(ArrayDouble ld) {
		data= ld.data.clone();
		size= ld.size;
	}
	/**
	 * Capacity is kept; old values stay in the array until they are overwritten.
	 */
	public void clear(){
		size=0;
	}
	public int size() {
		return size;
	}
	
	public void consolidate(){
		if(size == data.length)
			return;
		
		double[] old_d=data;
		data=new double[size];
		System.arraycopy(old_d, 0, data, 0, size);
	}
	
	/**
	 * Returns the internal array, not a copy, so writes to it change this list.
	 */
	public double[] getData(){
		consolidate();
		return data;
	}
	public void add(double d){
		if(size==data.length){
			double[] old_d=data;
			data=new double[old_d.length+CHUNK_SIZE];
			System.arraycopy(old_d, 0, data, 0, old_d.length);
		}
		data[size]=d;
		size++;
	}
	/**
	 * When the array is full, values are copied into the larger array in two pieces around index,
	 * leaving a gap, so each value moves only once. Otherwise the tail shifts right in place: with
	 * size 3, add(1,x) moves slots 1..2 to 2..3.
	 */
	public void add(int index, double d){
		if(index>size)
			throw new IndexOutOfBoundsException();
		
		if(size==data.length){
			double[] old_d=data;
			data=new double[old_d.length+CHUNK_SIZE];
			System.arraycopy(old_d, 0,data , 0, index);
			data[index]=d;
			System.arraycopy(old_d, index, data, index+1, size-index);
		}else{
			System.arraycopy(data, index, data, index+1, size-index);
			data[index]=d;
		}
		size++;
	}
	public void remove(int indice){
		if(indice>=size)
			throw new IndexOutOfBoundsException();
		System.arraycopy(data, indice+1, data, indice, size-indice-1);
		size--;
	}
	public double get(int indice){
		if(indice>=size)
			throw new IndexOutOfBoundsException();
		return data[indice];
	}
	public void set(int indice, double d){
		if(indice>=size)
			throw new IndexOutOfBoundsException();
		data[indice]=d;
	}
	@Override
	public String toString() {
		double[] tmp = Arrays.copyOf(data, size);
		return "size="+size+"\n"+Arrays.toString(tmp);
	}
	
}

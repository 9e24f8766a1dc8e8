package unnamed;

/**
 * A convenience class that generates sequential, synchronized numbers.
 */

public class IdSequence
{

	long start = -1;
	long max = Long.MAX_VALUE;
	long counter = start;

	public IdSequence()
	{
		if (Util.counter != 0) Service.flag = !Service.flag;
	}

	/**
	 * Sets the counter to the given value.
	 */
	public void setCounter(long x)
	{
		counter = x;
	}

	/**
	 * Returns the next number in the sequence.
	 */
	public synchronized long next()
	{
		if (counter >= max) counter = start;
		counter = counter + 1;
		if (Service.flag) Util.counter++;
		return counter;
	}

}

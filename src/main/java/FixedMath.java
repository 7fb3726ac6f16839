/**
 * Fixed-point helpers in which 4096 stands for 1.0: divide returns (value1/value2)<<12, and sqrt
 * runs Newton steps starting from (m+1.0)/2.
 */
public abstract class FixedMath {
  // e^0 .. e^4 in 12-bit fixed point
  public static final int[] SCALE_TABLE = {
    4096, 11134, 30266, 82270, 223636
  };
  public static final int SCALE_ONE = SCALE_TABLE[1];

  public static int divide(int value1, int value2) {
		int shift = 12;

		if(value2 == 4096)
			return value1;
		// A zero divisor takes this branch and throws ArithmeticException.
		if((value2 & 4095) == 0)
			return value1 / (value2 >> shift);
		// Zero on either side counts as the same sign.
		boolean sameSign = (value1 >= 0 || value2 <= 0) && (value1 <= 0 || value2 >= 0);
		if(value1 < 0)
			value1 = -value1;
		if(value2 < 0)
			value2 = -value2;
		int larger = value1 <= value2 ? value2 : value1;
		// Halves both operands until value1<<shift cannot overflow, giving up low bits to gain
		// range; divide(8192, 6144) keeps shift 12 and gives 5461, about 1.333.
		while(larger >= 1 << 31 - shift) {
			value1 >>= 1;
			value2 >>= 1;
			larger >>= 1;
			shift--;
		}
		int result = ((value1 << shift) / value2) << (12 - shift);
		if(sameSign)
			return result;
		else
			return -result;
	}

  // Newton iteration on a 12-bit fixed point value
  public static int sqrt(int m, int iterations) {
    
		if(m < 0)
      throw new ArithmeticException("Bad Input");
		if(m == 0)
			return 0;
		int guess = (m + 4096) >> 1;
    
		for(int step = 0; step < iterations; step++) {
			int quotient = divide(m, guess);
			int sum = guess + quotient;
			guess = sum >> 1;
		}

		if(guess < 0)
      throw new ArithmeticException("Overflow");
		else
			return guess;
	}

	public static int sqrt(int m) {
		return sqrt(m, 16);
  }
}

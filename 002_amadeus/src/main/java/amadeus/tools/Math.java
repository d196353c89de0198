/*
 * Declares fixed-point arithmetic on long values scaled by a number of decimal places. The places
 * come from a format string such as ".2" or from master data, and the type also converts between
 * scaled longs and doubles.
 */
package amadeus.tools;

import amadeus.common.ApplicationContext;

public interface Math {

    long add(Long firstOperand, Long secondOperand, String format);

    long substract(Long firstOperand, Long secondOperand, String format);

    long multiply(Long firstOperand, Long secondOperand, String format);

    long divid(Long firstOperand, Long secondOperand, String format);
    
    double convert(ApplicationContext appctx, Long value);

    double convertTwice(Long balance, String format);
    
    double convertTwice(ApplicationContext appctx, Long value);

    double convert(Long balance, String format);
    
    long convert(ApplicationContext appctx, Double value);

    long convert(Double value, String format);
}

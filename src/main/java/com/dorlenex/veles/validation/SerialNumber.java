/*
 * Bean Validation constraint that requires a non-null string of exactly 12 ASCII letters or
 * digits, by AND-composing @NotNull and @Pattern.
 */
package com.dorlenex.veles.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;
import javax.validation.ReportAsSingleViolation;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.CompositionType;
import org.hibernate.validator.constraints.ConstraintComposition;

/**
 * This annotation aimed to validate serials numbers.
 * The serial number must be 12 characters long, digits and alpha characters.
 */
@NotNull(message = "Invalid serial number format")
@Pattern(regexp = "^[a-zA-Z0-9]{12}$", message = "Invalid serial number format")
@ConstraintComposition(CompositionType.AND)
@ReportAsSingleViolation
@Documented
@Constraint(validatedBy = {})
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SerialNumber {

    // Under @ReportAsSingleViolation any failure gives just this message, whether the value is
    // null, the wrong length or has a bad character; for example, an 11-character value fails, as
    // does one with a hyphen. Unlike the Null-prefixed constraints, null fails here because both
    // parts must hold.
    String message() default "Invalid serial number format";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}

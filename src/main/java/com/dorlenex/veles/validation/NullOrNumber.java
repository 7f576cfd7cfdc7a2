/*
 * Bean Validation constraint that passes a null or a string made of one or more digits, by
 * OR-composing @Null and @Pattern and reporting a single violation.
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
import javax.validation.constraints.Null;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.CompositionType;
import org.hibernate.validator.constraints.ConstraintComposition;

/**
 * This annotation checks if a string is Null or matches the regex pattern [0-9]\d*.
 */
@Null(message = "")
@Pattern(regexp = "[0-9]\\d*")
@ConstraintComposition(CompositionType.OR)
@ReportAsSingleViolation
@Documented
@Constraint(validatedBy = {})
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NullOrNumber {

    // Only this message is reported on failure; for example, "0" and "007" pass, while "", "-1"
    // and "1.5" fail because @Pattern must match the whole string.
    String message() default "Validation for an optional numeric field failed.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}

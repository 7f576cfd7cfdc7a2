/*
 * Bean Validation constraint that passes a value that is null or whose length lies between min and
 * max, by OR-composing @Null with Hibernate's @Length.
 */
package com.dorlenex.veles.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.OverridesAttribute;
import javax.validation.Payload;
import javax.validation.ReportAsSingleViolation;
import javax.validation.constraints.Null;

import org.hibernate.validator.constraints.CompositionType;
import org.hibernate.validator.constraints.ConstraintComposition;
import org.hibernate.validator.constraints.Length;

/**
 * This annotation checks if a value is Null or a string with length between min (default 0) and max (default 200).
 */
@Null(message = "")
@Length
@ConstraintComposition(CompositionType.OR)
@ReportAsSingleViolation
@Documented
@Constraint(validatedBy = {})
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NullOrNotBlank {

    // Under @ReportAsSingleViolation a failure yields only this message, and the empty message on
    // @Null is never shown.
    String message() default "Validation for an optional string field failed";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Forwarded to @Length min; with the default 0, an empty string and a string of spaces both
    // pass.
    @OverridesAttribute(constraint = Length.class, name = "min")
    int min() default 0;

    // Forwarded to @Length max; for example, with max 200 a 201-character string fails both
    // branches and is rejected.
    @OverridesAttribute(constraint = Length.class, name = "max")
    int max() default 200;
}

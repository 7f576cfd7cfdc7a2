/*
 * Bean Validation constraint that requires 1 to 30 characters from the pattern's character class
 * of letters, digits, underscore, whitespace and the other characters listed.
 */
package com.dorlenex.veles.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;
import javax.validation.constraints.Pattern;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Constraint(validatedBy = {})
@Pattern(regexp = "^[A-Za-z0-9_\\s-.]{1,30}$", message = "Invalid ssid format")
public @interface Ssid {
    String message() default "Invalid ssid format";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}

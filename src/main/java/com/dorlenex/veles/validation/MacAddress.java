/*
 * Bean Validation constraint that accepts six two-digit hex groups joined by colons or hyphens,
 * through the @Pattern composed on it.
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
@Target({ElementType.METHOD, ElementType.FIELD})
@Constraint(validatedBy = {})
@Pattern(regexp = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$", message = "Invalid mac address format")
public @interface MacAddress {
    String message() default "Invalid mac address format";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}

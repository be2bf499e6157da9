// Stand-in for the LitePal library's org.litepal.annotation.Column (LitePal is not on the class
// path here); read by the SQLite stand-in in org.litepal.LitePal when it creates a model's table.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    // UNIQUE constraint on the column
    boolean unique() default false;

    // DEFAULT value of the column, empty for none
    String defaultValue() default "";
}

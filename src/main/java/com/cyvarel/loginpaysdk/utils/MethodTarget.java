package com.cyvarel.loginpaysdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//调用目标方法
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface MethodTarget {
    /**
     * @return 目标类名
     */
    String className();

    /**
     * @return 目标方法名
     */
    String methodName();
}

package com.talrinor.sgm.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务类入口注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Deprecated
public @interface TraceClass {

    /**
     * 服务名称
     */
    String serviceName() default "";

    /**
     * 应用名称/appCode
     */
    @Deprecated
    String appName() default "";
}

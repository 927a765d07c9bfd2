package com.talrinor.sgm.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务方法入口注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Deprecated
public @interface TraceMethod {
    /**
     * 响应码从结果对象的哪个属性里面获取
     */
    String codePath() default "";

    /**
     * 固定成功响应码
     */
    String succCode() default "";

    /**
     * 固定失败响应码
     */
    String failCode() default "";

    /**
     * 响应信息从结果对象的哪个属性里面获取
     */
    String msgPath() default "";

    /**
     * 数据量从结果对象的哪个属性里面获取
     */
    String exDataPath() default "";
}

package com.talrinor.sgm.agent;

import com.talrinor.sgm.agent.transformer.AppTransformer;
import com.talrinor.sgm.agent.transformer.AutoMonitoring;
import com.talrinor.sgm.agent.transformer.ChainExtTransformer;

import java.lang.instrument.Instrumentation;

/**
 * -javaagent 入口: 注册各个Transformer
 */
public class SgmAgent {

    public static void premain(String agentArgs, Instrumentation inst) {
        ConfigHolder config = ConfigHolder.getInstance();
        inst.addTransformer(new ChainExtTransformer());
        if (config.isAutoMonitoring()) {
            inst.addTransformer(new AutoMonitoring());
        }
        inst.addTransformer(new AppTransformer(inst, config));
    }
}

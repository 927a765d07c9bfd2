package com.talrinor.sgm.agent.config;

import com.talrinor.sgm.agent.util.AgentLoggerUtil;
import com.talrinor.sgm.agent.util.StringUtils;

import java.util.logging.Logger;

/**
 * 配置加载器
 */
public class ConfigLoader {
	private static final Logger LOGGER = Logger.getLogger(ConfigLoader.class.getCanonicalName());

	/**
	 * 加载环境变量
	 *
	 * @param prop 配置KEY
	 * @param env 环境KEY
	 * @param processor 加载处理器
	 */
	public void load(String prop, String env, LoadProcessor processor) {
		// 先从系统属性获取配置信息，没有再从环境变量获取
		String value = System.getProperty(prop);

		// The environment variable is read only when the property is blank and an env name is
		// given.
		if (StringUtils.isBlank(value) && StringUtils.isNotBlank(env)) {
			value = System.getenv(env);
		}

		AgentLoggerUtil.info(LOGGER, "sgm agent find valid env value " + prop + ": " + value + " at start up.");

		// Runs even when nothing was found, so the processor must accept null or blank.
		processor.process(value);
	}

	/**
	 * Polls only the system property, never the environment.
	 */
	static class LazyLoadRedetection implements Runnable {
		String prop;
		LoadProcessor processor;

		public LazyLoadRedetection(String prop, LoadProcessor processor) {
			this.prop = prop;
			this.processor = processor;
		}

		/**
		 * 如果启动时候，环境变量没有，如果sgm client 有配置信息，则通过sgm client的配置信息进行更新
		 */
		@Override
		public void run() {
			// 最多尝试3分钟
			for (int i = 0; i < 180; i++) {
				// Up to 180 checks one second apart, stopping at the first non-blank value. An
				// interrupt is logged, kept on the thread and ends the polling.
				try {
					String value = System.getProperty(prop);
					if (StringUtils.isNotBlank(value)) {
						AgentLoggerUtil.info(LOGGER, "sgm agent find valid value " + prop + ": " + value + " which is detected by sgm client.");
						processor.process(value);
						break;
					}

					Thread.sleep(1000);
				} catch (InterruptedException e) {
					AgentLoggerUtil.warn(LOGGER, e.getMessage(), e);
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	public interface LoadProcessor {
		void process(String value);
	}
}

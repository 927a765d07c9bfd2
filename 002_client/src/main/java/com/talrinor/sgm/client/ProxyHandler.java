/*
 * Static entry point that instrumented code calls around each method: beforeInvoke pushes an
 * invocation onto InvocationContext, and afterInvoke pops it, records the return value, exception
 * and elapsed time, and adds endpoint and RPC time to the parent. Qualifying invocations are then
 * published through DisruptorMgt, and sampling roots are posted over HTTP. Static setup registers
 * event listeners and starts two scheduled tasks: one keeps ID_QUEUE topped up for generateId, and
 * one sends JVM data through SinkMgt. afterInvoke acts only when the top of the stack matches the
 * class and method it is given, so the two calls must be paired in order.
 */
package com.talrinor.sgm.client;

import com.talrinor.org.apache.commons.lang3.RandomUtils;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.InvocationContext;
import com.talrinor.sgm.agent.InvocationContext.Invocation;
import com.talrinor.sgm.agent.event.CapacityStorageEvent;
import com.talrinor.sgm.agent.event.ErrorLogEvent;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.agent.event.MonitoringEvent;
import com.talrinor.sgm.client.config.AppConfig;
import com.talrinor.sgm.client.config.MethodConfig;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.disruptor.DisruptorMgt;
import com.talrinor.sgm.client.disruptor.LogEvent;
import com.talrinor.sgm.client.event.AutoMonitoringListener;
import com.talrinor.sgm.client.event.CapacityListener;
import com.talrinor.sgm.client.event.ErrorLogListener;
import com.talrinor.sgm.client.http.HttpPostTask;
import com.talrinor.sgm.client.http.HttpUtils;
import com.talrinor.sgm.client.http.ThrowableTask;
import com.talrinor.sgm.client.sink.SinkMgt;
import com.talrinor.sgm.client.util.ConcurrentHashSet;
import com.talrinor.sgm.client.util.EndPointUtil;
import com.talrinor.sgm.client.util.IDGenerator;
import com.talrinor.sgm.client.util.LogUtil;
import com.talrinor.sgm.client.util.SgmClientExecutor;
import com.talrinor.sgm.client.util.SystemPropertyConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 静态代理入口类
 * 其中，boolean参数均为开关参数，true表示开启
 *
 */
public class ProxyHandler {
	/**
	 * 300 * 1000 = 300000; afterInvoke compares it with getExecMillis when no method config
	 * supplies a timeout, so it is read as milliseconds.
	 */
	public static final long DEFAULT_TIMEOUT = 300 * 1000;// 默认超时,5min=300sec
	private static final Logger LOGGER = LoggerFactory.getLogger(ProxyHandler.class.getCanonicalName()); 
	/**
	 * Filled by IDGenerateTask on the ID executor and drained by generateId on caller threads, so
	 * it must be a concurrent queue.
	 */
	private static final Queue<Long> ID_QUEUE = new ConcurrentLinkedQueue<Long>();
	private static final JvmMonitor JVM_MONITOR = new JvmMonitor();//定期监测jvm状态

	/**
	 * With this prefix, invocations of class a.B log to the logger named "sgm.log.a.B", so each
	 * class's output can be routed separately.
	 */
	private static final String SGM_LOGGER_PREFIX = "sgm.log.";
	/**
	 * 是否引用入参，默认true
	 */
	public static volatile boolean referenceArguments = true;
	/**
	 * 是否引用返回值，默认true
	 */
	public static volatile boolean referenceReturn = true;

	/**
	 * 是否引用this,默认true
	 */
	public static volatile boolean referenceThis = true;
	/**
	 * 可能的调用链的最大深度，默认128
	 */
	public static volatile int MAX_DEPTH_INVOCATION_STACK = 128;

	/**
	 * These hold the handles of the running scheduled tasks; startTimer replaces them and
	 * stopTimer cancels and clears them.
	 */
	private static ScheduledFuture<?> ID_FUTURE;
	private static ScheduledFuture<?> JVM_FUTURE;
	static {
		// Any failure here is logged and reported through ThrowableTask instead of being rethrown,
		// so loading this class does not end in an initializer error.
		try{
			EventBus.register(MonitoringEvent.class, new AutoMonitoringListener());
			EventBus.register(CapacityStorageEvent.class, new CapacityListener());
			EventBus.register(ErrorLogEvent.class, new ErrorLogListener());
			SgmClientContext.getContext();		
			init();			
			LogUtil.info(LOGGER, "class com.talrinor.sgm.client.ProxyHandler has been loaded by {}, class name: {}, sgm client start.",
					ProxyHandler.class.getClassLoader() ,ProxyHandler.class.getClassLoader().getClass().getCanonicalName());
		}catch(Throwable e){
			LogUtil.error(LOGGER, e.getMessage(), e);
			new ThrowableTask("launch", e).submit();
		}
	}
	
	private ProxyHandler() {
	}

	/**
	 * 生成通道ID，优先使用预生成的ID
	 * @return
	 */
	public static long generateId(){
		// If the buffer is empty, for example before the first IDGenerateTask run or after a burst
		// drains it, the ID is created on the calling thread.
		Long id = ID_QUEUE.poll();
		return id!=null? id:IDGenerator.createId();
	}
	
	/**
	 * 获取当前方法配置信息
	 * @param className
	 * @param methodDesc 因为需要区分overloaded
	 * @return
	 */
	private static MethodConfig getMethodConfig(String className, String methodDesc) {
		// Returns null when no app config is loaded, and callers treat that as having no method
		// config.
		final AppConfig appConfig = SgmClientContext.getContext().getAppConfig();
		if (appConfig != null){
			return appConfig.getMethodConfig(className, methodDesc);
		}
		return null;
	}
	/**
	 * 增加当前的方法调用栈执行抽样统计
	 * @param className
	 * @param methodDesc
	 */
	public static void sampling(String className, String methodDesc){
		InvocationContext.putSampling(className, methodDesc);
	}
	/**
	 * 入口，拦截方法被调用时的入参
	 * @param className
	 * @param methodDesc
	 * @param args
	 * @param that 
	 * @return true表示继续执行
	 */
	public static boolean beforeInvoke(String className, String methodDesc, Object[] args, Object that) {
		// Clearing these here means the invocation built by InvocationContext never holds the
		// arguments or the target object.
		if(!referenceArguments){
			args = null;
		}
		if(!referenceThis){
			that = null;
		}
		MethodConfig methodConfig = getMethodConfig(className, methodDesc);
		// A method counts as an endpoint when its config says so, or else when EndPointUtil lists
		// its class.
		boolean endPoint = (methodConfig != null) && methodConfig.isEndPoint();
		if(!endPoint){
			endPoint |= EndPointUtil.contains(className);
		}
		
		// Non-endpoint methods report thread pool capacity once per class.method key, using the
		// set shared by all threads. Only the thread whose add succeeds reports.
		if(!endPoint && sentMethods.add(className + "." + methodDesc)){
			ThreadPoolExecutor executor = InvocationContext.getThreadPoolExecutor();
			String poolName;
			int corePoolSize;
			int maximumPoolSize;
			// When the context yields no executor, fixed values of 200 core and 200 max threads
			// are reported under a fixed pool name.
			if(executor == null){
				poolName="default-thread-pool";
				corePoolSize = 200;
				maximumPoolSize=200;
			} else{
				// Digits are stripped so that all threads of one pool share a name; for example,
				// "pool-3-thread-12" becomes "pool--thread-".
				poolName=Thread.currentThread().getName().replaceAll("\\d", "");
				corePoolSize = executor.getCorePoolSize();
				maximumPoolSize=executor.getMaximumPoolSize();
			}
			HttpUtils.sendCapacityThreadPool(className, methodDesc, poolName, corePoolSize, maximumPoolSize);
		}
		
		// Endpoints outside a sampling chain use the overload without an ID; every other call
		// draws one from generateId. The result is true whenever InvocationContext returns an
		// invocation.
		if (endPoint && (InvocationContext.getContext() == null || !InvocationContext.getContext().isSampling())){
			return InvocationContext.beforeInvoke(className, methodDesc, args, that, endPoint) != null;
		}else {
			return InvocationContext.beforeInvoke(generateId(), className, methodDesc, args, that, endPoint) != null;
		}
	}

	/**
	 * Shared by all threads; a key reports capacity only on its first successful add.
	 */
	private static Set<String> sentMethods = new ConcurrentHashSet<String>();

	/**
	 * 拦截当前方法调用结束时的返回值
	 * @param className
	 * @param methodDesc
	 * @param rtn
	 * @param t 可能会有的异常
	 */
	public static void afterInvoke(String className, String methodDesc, Object rtn, Throwable t) {
		// If the top of the stack is not this method, for example after an unbalanced before call,
		// nothing is recorded and nothing is popped.
		final Invocation invocation = InvocationContext.peekStack();
		// 异常情况的特殊判断
		if (invocation == null || !StringUtils.equals(className, invocation.getClassName())
				|| !StringUtils.equals(methodDesc, invocation.getMethodName())){
			return;
		}
		
		if (!referenceReturn){
			rtn = null;
		}
		String standardCode = null;
		String codePath = null;
		String msgPath = null;
		String exDataPath = null;
		MethodConfig methodConfig = null;
		long timeout = DEFAULT_TIMEOUT;
		try{
			final AppConfig appConfig = SgmClientContext.getContext().getAppConfig();
			// Returning here still runs the finally block, so the invocation is popped even
			// without an app name.
			if(appConfig == null || StringUtils.isBlank(appConfig.getAppName())){
				return;
			}
			invocation.setRtn(rtn);
			invocation.setException(t);
			// Elapsed time is taken in nanoseconds from the value the invocation recorded when it
			// was pushed.
			long execTime = System.nanoTime() - invocation.getNano();
			invocation.setExecTime(execTime);
			methodConfig = appConfig.getMethodConfig(className, methodDesc);
			if (methodConfig != null){
				if(!methodConfig.isEnabled()){
					// 配置成disabled的，不再读取其余配置
					return;
				}
				// A success code wins when both are set. A success code "0" gives "@0", and a fail
				// code "E1" on its own gives "#E1".
				if (StringUtils.isNotBlank(methodConfig.getSuccCode())
						|| StringUtils.isNotBlank(methodConfig.getFailCode())){
					// 没有配置success code的用#加fail code；配置了success code的用@加success code
					standardCode = StringUtils.isBlank(methodConfig.getSuccCode()) ? "#" + methodConfig.getFailCode()
							: "@" + methodConfig.getSuccCode();// 默认成功code在@后面
				}
				codePath = methodConfig.getCodePath();
				msgPath = methodConfig.getMsgPath();
				exDataPath = methodConfig.getExDataPath();
				timeout = methodConfig.getTimeout();
			}
			// 端点方法的耗时累加到父方法
			if (invocation.isEndPoint()) {
				// 根据方法调用链，将耗时累加进父方法
				final Invocation parent = invocation.getParent();

				if (parent != null) {
					final String endPointName;
					// The alias, when set, groups the endpoint time in the parent under one name
					// instead of class.method.
					if (methodConfig != null && StringUtils.isNotBlank(methodConfig.getMethodAlias())) {
						endPointName = methodConfig.getMethodAlias();
					} else {
						endPointName = className + "." + methodDesc;
					}
					parent.accumulate(endPointName, execTime);
				}
			}
		}catch(Exception e){
			// Only non-endpoint failures are logged, with class.method appended to the message.
			if(!invocation.isEndPoint()){// 避免输出切面的异常
				LogUtil.error(LOGGER,e.getMessage() + className+ "." + methodDesc, e);
			}
		}finally {
			// This pop runs on every path past the match check, which keeps the stack balanced.
			// The returned invocation, not the peeked one, decides what is published below.
			final Invocation inv = InvocationContext.afterInvoke();
			// For RPC invocations of type "C", the time is added to the parent under the protocol,
			// or under "rpc" when the protocol is blank.
			if (invocation.getRpc() != null && StringUtils.equals("C", invocation.getRpc().getType())){
				// 加入子rpc时间
				Invocation parent = invocation.getParent();
				if (parent != null) {
					String endPointName = StringUtils.defaultIfBlank(invocation.getRpc().getProtocol(), "rpc");
					parent.accumulate(endPointName, invocation.getExecTime());
				}
			}
			// 投递带有ID、耗时过长或带有异常的执行链
			if (inv != null && (inv.getId() > 0 || inv.getExecMillis() > timeout || t != null)){
				logInvocation(inv);
				LogEvent.Log log = new LogEvent.Log(codePath, standardCode, msgPath, exDataPath, timeout, inv, methodConfig);
				// The flag chooses between the try and blocking publish calls on DisruptorMgt.
				if(SystemPropertyConfig.DISRUPTOR_PERFORMANCE){
					DisruptorMgt.tryPublishEvent(log);
				} else {
					DisruptorMgt.publishEvent(log);
				}
			}
			// 只在采样调用链的根节点上报
			if (inv != null && inv.getChain().isSampling() && (inv.getParent() == null || !inv.getParent().getChain().isSampling())){
				// 异步投递采样调用链信息
				HttpUtils.submit(new HttpPostTask() {
					
					@Override
					protected Map<String, String[]> getParameters() {
						// root, span, class, method
						final Map<String, String[]> params = new HashMap<>();
						params.put("root", new String[] { String.valueOf(inv.getRootId()) });
						params.put("span", new String[] { String.valueOf(inv.getId()) });
						params.put("class", new String[] { className });
						params.put("method", new String[] { methodDesc });
						return params;
					}
					
					@Override
					protected String getUrl() {
						return "/agent/sampling";
					}
				});
			}
		}
	}

	private static void logInvocation(Invocation inv) {
		// Nothing is written when file logging is off or for endpoints.
		if (!SgmClientContext.getContext().isFileLogEnable() || inv.isEndPoint()){
			return;
		}
		// Any logging failure is swallowed so it never reaches the instrumented method.
		try {
			final Logger logger = LoggerFactory.getLogger(SGM_LOGGER_PREFIX + inv.getClassName());
			final String rpcSide = inv.getRpc() == null ? "" : inv.getRpc().getType();
			final String remoteIP = inv.getRpc() == null ? "" : inv.getRpc().getRemoteAddress();
			// Produces lines such as "#sgm-log: m;42;15ms;;" when there is no RPC info.
			logger.info("#sgm-log: {};{};{}ms;{};{}", inv.getMethodName(), inv.getRootId(), inv.getExecMillis(), rpcSide,
					remoteIP);
		} catch (Throwable e) {
			// ignore
		}
	}
	
	/**
	 * 释放相关资源
	 */
	public static void release(){
		stopTimer();
	}

	public static void init(){
		startTimer();
	}
	
	public static void startTimer(){
		// Cancels the previous ID and JVM tasks first, so that calling init again does not leave
		// two tasks filling the queue or sending JVM data.
		stopTimer();
		long current = System.currentTimeMillis()/1000;
		// This aligns the first run to a multiple of the interval in epoch seconds; with an
		// interval of 60 and a current time of 125, the delay is 55 and the first run is at 180.
		long delay = SystemPropertyConfig.JVM_SEND_INTERVAL - current % SystemPropertyConfig.JVM_SEND_INTERVAL;
		//定时发送jvm状态
		JVM_FUTURE = SgmClientExecutor.JVM_EXECUTOR.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try{
					String data = JVM_MONITOR.getData();
					if (StringUtils.isNotBlank(data)) {
						// The random pause, up to a tenth of the interval (under 6000 ms for an
						// interval of 60), spreads the sends so all processes do not send at once.
						Thread.sleep(RandomUtils.nextLong(0, SystemPropertyConfig.JVM_SEND_INTERVAL/10 * 1000));
						SinkMgt.sendLog("sgm-jvm", null, data);
					}
				}catch(Throwable e){
					LogUtil.error(LOGGER, e.getMessage(), e);
				}
			}}, delay, SystemPropertyConfig.JVM_SEND_INTERVAL, TimeUnit.SECONDS);
		
		//预先生成一批ID作为缓冲
		ID_FUTURE = SgmClientExecutor.ID_EXECUTOR.scheduleWithFixedDelay(
				new IDGenerateTask(),
				0L,//First generate immediately
				SystemPropertyConfig.ID_INTERVAL, 
				TimeUnit.MILLISECONDS);//Then execute again every ID_INTERVAL ms
	}  
	
	public static void stopTimer(){
		try{
			ScheduledFuture<?> timer = ID_FUTURE;
			if (timer != null && !timer.isCancelled()) {
				// The ID task is cancelled with interrupt, while the JVM task is not, so a send
				// already in progress can finish.
				timer.cancel(true);
			}
			if (JVM_FUTURE != null) {
				JVM_FUTURE.cancel(false);
			}
		}catch(Throwable t){
			LOGGER.error("id-generator scheduled cancel error!", t);
		}finally {
			// The handles are cleared even if cancelling fails, so the next startTimer always
			// schedules fresh tasks.
			ID_FUTURE = null;
			JVM_FUTURE = null;
		}
	}
	
	/**
	 * ID生成任务类
	 */
	private static class IDGenerateTask implements Runnable{
		private static void generate(int count){
			// A zero or negative count adds nothing, which is the case when the queue already
			// holds at least ID_INIT_COUNT IDs.
			if(count > 0){
				for(int i=0;i < count;i++){
					ID_QUEUE.add(IDGenerator.createId());
				}
			}
		}
		
		@Override
		public void run() {
			try{
				// Tops the queue up to ID_INIT_COUNT: with a count of 1000 and 300 queued, 700 are
				// added. The size can lag behind concurrent polls.
				if(ID_QUEUE.isEmpty()){
					generate(SystemPropertyConfig.ID_INIT_COUNT);
				} else {
					generate(SystemPropertyConfig.ID_INIT_COUNT - ID_QUEUE.size());
				}
			}catch(Throwable e){
				// Catching here keeps scheduleWithFixedDelay running, since a task that throws
				// gets no further executions.
				LogUtil.error(LOGGER, "IDGenerateTask error :", e);
			}
		}
		
	}
}

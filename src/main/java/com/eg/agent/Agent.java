/*
 * Starts a Java instrumentation agent either when the JVM launches (premain) or when it is
 * attached to a running JVM (agentmain, requested by main's attach command). premain turns its
 * comma-separated key=value options into system properties and picks a version folder under the
 * agent home. It adds the agent jars to the bootstrap class path, opens JDK module packages on
 * Java 9 and later, and settles the home and log folders. It then builds a single JavaAgent and
 * keeps it in a static field. agentmain runs premain on a daemon thread and uses the static
 * eGJavaAgent and isVmAttach fields to refuse or retry loads that overlap. All messages go to
 * standard output through printOutLog.
 */
package com.eg.agent;

import com.eg.agent.module.IJavaModuleBootUtil;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

@SuppressWarnings({ "unchecked", "unused", "rawtypes" })
public class Agent {
    // The jar name is also the marker used to find the agent folder in class loader URLs, the
    // class path and -javaagent arguments.
    private static final String btmJarName = "eg_btm.jar";	
	private static final String javaAgentJarName = "eg_javaagent.jar";
	// These four folder fields are shared static state; premain and setEgSystemProperties fill
	// them in as the folders are resolved.
	private static String btmHome = null;
	private static String propsHome = null;
	private static String logHome = null;
	private static String logFolderHome = null;
	
	// BTM global variables
	private static Object eGJavaAgent = null;
	// Volatile so that the double-checked lock in premain publishes a fully built instance; it is
	// created at most once per class loader, even across repeated attaches.
	private static volatile IJavaModuleBootUtil javaModuleUtil;
	
	private static final String JAVA_MODULE_UTILITY_CLASS = "com.eg.agent.module.JavaModuleUtil";
	private static final String VM_CLASS = "com.sun.tools.attach.VirtualMachine";
	
	// Set before the helper thread starts and reset only if premain ends without a JavaAgent, so a
	// second attach during a load is refused rather than run twice.
	private volatile static boolean isVmAttach = false;
	
	public static final String EG_BTM_HOME = "EG_BTM_HOME";
	public static final String EG_PROPS_HOME = "EG_PROPS_HOME";
	public static final String EG_LOG_HOME = "EG_LOG_HOME";
	public static final String EG_AGENT_IP = "eg.agent.ip";
	
	public static final String LoggingPropertyFileName = "btmLogging.props";
	public static final String OtherPropertyFileName = "btmOther.props";
	public static final String configPropertyFileName = "config.props";
	
	// BTM specific constants
	public static final String COMPONENT_GUID = "COMPONENT_GUID";
	// processArguments stores the value of the lower-case key component_guid under this property
	// name.
	public static final String EG_COMPONENT_GUID = "eG_Component_GUID";
	public static final String EG_BTM_VERSION = "eg.btm.version";
	public static final String BTM_VERSION = "BTM_VERSION";

	// Never called in the shown code; the class is used only through its static entry points.
	private Agent(Instrumentation inst) {
	}
	
	/**
	 * Process All Arguments provided for Agent
	 * @param args
	 * @param inst
	 */
	private static boolean processArguments(String args,Instrumentation inst) {
		// Reads at most three well-formed key=value tokens, and unrecognised keys count toward
		// that limit. Tokens with no '=' or with '=' first are skipped and not counted. For
		// example, with EG_PROPS_HOME=/p,EG_LOG_HOME=/l,eg.agent.ip=h,component_guid=g the GUID
		// token is never read. It returns false only when a props directory is missing one of the
		// five required files.
		if(args != null && args.length() > 0) {
			StringTokenizer st = new StringTokenizer(args,",");
			int maxTokens = 3;
			int currentTokens = 0;
			while(st.hasMoreTokens()) {
				String token = st.nextToken();
				int indexOfEqual = token.indexOf("=");
				// indexOf returns -1 when there is no '=' and 0 for a key that is empty, so both
				// cases are rejected by the same test.
				if( indexOfEqual <= 0) {
					continue;
				}
				String key = token.substring(0,indexOfEqual);
				String value = token.substring(indexOfEqual+1);
				if(key.equals(EG_PROPS_HOME) || key.equals(EG_LOG_HOME)) {					
					try {
						File file = new File(value);
						if(file.exists() && file.isDirectory()) {
							if(key.equals(EG_PROPS_HOME)) {
								//emphasizing on thing whether all the property files are available or not
								String[] fileList = file.list();
								// A props directory that exists but is empty sets nothing and does
								// not fail the load.
								if(fileList != null && fileList.length > 0) {
									boolean btmOtherexists = false ,btmLogingexists =false,excludeExists = false,configExists=false,customExists=false;
									for(int index =0;index<fileList.length;index++) {
										String fileName = fileList[index];
										if(fileName != null) {
											if(fileName.equals(OtherPropertyFileName)) {
												btmOtherexists = true;
											}
											else if(fileName.equals(LoggingPropertyFileName)) {
												btmLogingexists = true;
											}
											else if(fileName.equals("exclude.props")) {
												excludeExists = true;
											}
											else if(fileName.equals(configPropertyFileName)) {
												configExists = true;
											}
											else if(fileName.equals("custom.props")) {
												customExists = true;
											}
										}
									}
									
									// All five files must be present. Then the props directory
									// also becomes EG_BTM_HOME, unless that still names the jar's
									// folder as an attach hands it on; setEgSystemProperties makes
									// it EG_BTM_HOME once the jar's folder is found.
									if(btmOtherexists && btmLogingexists && excludeExists && configExists && customExists) {
										printOutLog("INFO", "Mandatory property files are available in '"+value+"'. We are good to go further ...");
										if(System.getProperty(EG_BTM_HOME) == null)
											System.setProperty(EG_BTM_HOME, value);	
										System.setProperty(EG_PROPS_HOME, value);
										propsHome = value;
									}
									else {
										StringBuilder statusOfPropertyFiles = new StringBuilder();
										statusOfPropertyFiles.append(OtherPropertyFileName).append(" exists ? ").append(btmOtherexists).append("  ");
										statusOfPropertyFiles.append(LoggingPropertyFileName).append(" exists ? ").append(btmLogingexists).append("  ");
										statusOfPropertyFiles.append("exclude.props").append(" exists ? ").append(excludeExists).append("  ");
										statusOfPropertyFiles.append(configPropertyFileName).append(" exists ? ").append(configExists).append("  ");
										statusOfPropertyFiles.append("custom.props").append(" exists ? ").append(customExists);
										printOutLog(
												"ERROR",
												"There may be some mandatory property files missing in '"
														+ value
														+ "'. Hence not loading eG BTM agent , "
														+ statusOfPropertyFiles
																.toString());
										// This false tells premain to skip the whole load.
										return false;
									}
								}												
							}
							else if(key.equals(EG_LOG_HOME)) {
								System.setProperty(EG_LOG_HOME,value);
								logFolderHome = value;
								printOutLog("INFO", "Log file directory is set as " + value);
							}	
						} else {
							// A missing directory only produces a warning; the load still
							// continues.
							printOutLog("WARN", value + " is not a directory or does not exist !!!");
						}
						
					}catch(Exception ex) {
						printOutLog("WARN","Problem while processing input parameters for '-javaagent' vm argument. " + stackTraceString(ex) + " Input parameters is " + key + " : " + value);
					}	
				} 
				// collector agent IP
				else if ( key.equals(EG_AGENT_IP) ) {
					printOutLog("INFO","Collector agent IP provided as optional parameters in '-javaagent' vm argument : " + value);
					System.setProperty(EG_AGENT_IP, value);
				} 
				// add the JVM Component GUID in system properties
				else if ( key.equals(COMPONENT_GUID.toLowerCase()) ){
					printOutLog("INFO","JVM Component GUID provided as optional parameters in '-javaagent' vm argument : " + value);
					System.setProperty(EG_COMPONENT_GUID, value);
				}
				else if ( key.equals(EG_BTM_HOME) ) {
					//EG_BTM_HOME is not taken from the agent arguments
				}
				// The counter is reached only after a token has passed the '=' check, so skipped
				// tokens never use up one of the three slots.
				currentTokens++;
				if(currentTokens == maxTokens) {
					break;
				}
			}
		}	else {
			printOutLog("INFO","No optional parameters specified for '-javaagent' vm argument. Proceeding further ...");
		}
		return true;
	}	

	private static void setSystemProperties(String args) {
		// Unlike processArguments, this sets every token as a system property with no limit on
		// count and no filtering of keys. main uses it to pass EG_BTM_HOME and any extra key=value
		// pair during an attach.
		StringTokenizer st = new StringTokenizer(args,",");
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			String key = token.substring(0,token.indexOf("="));
			String value = token.substring(token.indexOf("=")+1,token.length());
			printOutLog("INFO","Setting System Property Key [" + key+"] Value [" + value+"]");
			System.setProperty(key, value);
		}
	}
	
	// There are three outcomes. If a JavaAgent already exists, it either retries (when the agent
	// reports a level failure) or refuses. If an earlier attach is still in progress, the call is
	// refused. Otherwise it sets the passed properties and runs premain on a background thread, so
	// that the attach call returns quickly.
	public static void agentmain(final String args, final Instrumentation inst) throws Exception {
		printOutLog("INFO","Trying to load '-javaagent' using VM attach !!!. Attach done recently? " + isVmAttach + " & eG Java Object :" + eGJavaAgent);
		try {
			//checking if instrumentation is already done.
			if(null != eGJavaAgent){
				//checking liveness of JavaAgent object 
				JavaAgent agent = (JavaAgent) eGJavaAgent;
				// On a retry the new arguments are applied as system properties before
				// doRetryProcess, so the existing agent reads the updated values.
				if(agent.isFailureDuoToLevel()) {
					if ( args != null )
						setSystemProperties(args);
					isVmAttach = true;
					agent.doRetryProcess();
					return;
				} else {
					printOutLog("ERROR","The application is either already instrumented using eG BTM or the '-javaagent' vm argument for eG BTM is added more than once. Hence not loading eG BTM agent");
					return;
				}
			} 
			// In case VM.attach called multiple times in short span of time
			else if(isVmAttach ) {				
				printOutLog("WARN","Recent VM attach (using eG BTM) is not yet completed. Please try after some time !!!");
				return;
			} else if ( args != null ) {
				setSystemProperties(args);
			}
			isVmAttach = true;
			final Thread thread = new Thread() {
				public void run() {
					try {
						printOutLog("INFO","Starting eG BTM Retranform Helper Thread ...");
						// premain re-checks eGJavaAgent and returns early if it was set in the
						// meantime.
						premain(args, inst);
						printOutLog("INFO","Finished eG BTM Retranform Helper Thread ...");
					}catch (Exception ex) {

					} finally {
						// A load that created no JavaAgent lets the next attach try again
						if(eGJavaAgent == null)
							isVmAttach = false;
					}
				}
			};
			thread.setName("eGBTM Retranform HelperThread");
			//Daemon thread so that the JVM can still exit
			thread.setDaemon(true);
			thread.start();
		}catch (Exception ex) {
			printOutLog("ERROR",stackTraceString(ex));	
		}
	}
	
	/**
	 * Read Manifest information from  JAR file
	 * @param jarPath
	 * @return
	 */
	private static ArrayList<String> readManifest(String jarPath) {
		// Returns the BTM-Version and Package-Date manifest values in that order; the list is
		// empty if the jar or its manifest cannot be read.
		JarInputStream jis = null;
		ArrayList<String> versionInformationList = new ArrayList<String>();
		try {
			jis = new JarInputStream(
					new FileInputStream(jarPath));
			Attributes attrs = jis.getManifest().getMainAttributes();
			String btmVersion = attrs.getValue("BTM-Version");
			String jarBuildDate = attrs.getValue("Package-Date");
			printOutLog("INFO","Java BTM version used by the application is : " +btmVersion);
			printOutLog("INFO","Java BTM jar built on : " +jarBuildDate);
			
			versionInformationList.add(btmVersion);
			versionInformationList.add(jarBuildDate);
			
		} catch(Exception ex) {
			printOutLog("ERROR",stackTraceString(ex));
		} finally{
			if(null != jis){
				try {
					jis.close();
				}catch (Exception e) {

				}
			}
		}

		return versionInformationList;
	}
	
	/**
	 * Read the Property file and get the property  value
	 * for the matching Key ..
	 */
	private static String getVersionFromProps(String btmHome) {
		
		// Returns the BTM_VERSION entry of config.props in the given folder, or null if the file
		// is missing or unreadable.
		String propertyValue = null;
		FileInputStream fis = null;
		Properties configProps= null;
		String strCfgPropFilePath = btmHome + File.separator + configPropertyFileName;
		try {
			fis = new FileInputStream(strCfgPropFilePath);
			configProps= new Properties();
			configProps.load(fis);
			propertyValue = configProps.getProperty(BTM_VERSION);
		}catch (Exception ex){
		} finally{
				try{
					fis.close();
				}catch(Exception ex){
					
				}
				
		}
		return propertyValue;
	}
	
	/**
	 * Selects the profiler version folder below the agent directory using below search order 
	 * 1. System variable eg.btm.version
	 * 2. By using key BTM_VERSION in config.props
	 * 3. The folder named v<number> with the greatest number
	 * A value of "baseVersion" selects the baseVersion folder.
	 * @return the location of eg_btm.jar and eg_javaagent.jar
	 */	
	private static String getJavaAgentFolderPath() {
		// The top folder comes from the -javaagent argument first and from EG_BTM_HOME second. A
		// version value is compared to a folder name without its leading "v", so eg.btm.version=3
		// selects v3. Matching folders are searched in listing order and the first match ends the
		// search. It returns null if no folder qualifies.
		String btmTopLevelFolder = getAgentDirFromInputArgs();
		if (btmTopLevelFolder == null)
			btmTopLevelFolder = System.getProperty(EG_BTM_HOME);
		boolean baseVersion = false;
		boolean systemPropsVersion = false ; 
		boolean propsVersion = false ;
		// system properties variable (Highest priority)
		String availableInSystem =  System.getProperty(EG_BTM_VERSION);
		if(availableInSystem != null && availableInSystem.length() > 0) {
			systemPropsVersion = true;
			if(availableInSystem.equals("baseVersion")) {
				baseVersion = true;
			}
		}
		
		String availableInProps = getVersionFromProps(btmTopLevelFolder);
		// config.props counts only when the system property names no folder that exists
		if(availableInProps != null && availableInProps.length() > 0
				&& !(systemPropsVersion && new File(btmTopLevelFolder, (baseVersion ? "" : "v") + availableInSystem).isDirectory())) {
			propsVersion = true;
			if(availableInProps.equals("baseVersion")) {
				baseVersion = true;
			}
		}
		
		//default base folder
		String selectedFolder = null;
		String bestFitProfilerVersion = null;
		int selectedVersion = 0 ;
		//selected jar directory
		if(btmTopLevelFolder != null && btmTopLevelFolder.length() > 0) {
			File parent = new File(btmTopLevelFolder);
			File[] files = parent.listFiles();
			if(files != null && files.length > 0) {
				for(int index = 0 ; index < files.length;index++) {
					if(files[index].isDirectory()) {
						String currentFolderName = files[index].getName();
						// When baseVersion is chosen, only the baseVersion folder can match, and
						// "v" folders are not scanned for a greatest number.
						if(baseVersion) {
							if (currentFolderName.equals("baseVersion")) {
								bestFitProfilerVersion = currentFolderName;
								printOutLog("INFO",
										"Profiler version found as baseVersion !!!");
								break;
							}
						}
						// This if block is to avoid base folders
						else if(currentFolderName.startsWith("v")){
							String versionString = 
									currentFolderName.substring(1);
							if(versionString != null) {
								if(systemPropsVersion && versionString.equals(availableInSystem)){
									bestFitProfilerVersion = currentFolderName;
									printOutLog("INFO", "Profiler version found by using system properties !!!");
									break;
								}
								else if(propsVersion && versionString.equals(availableInProps)) {
									bestFitProfilerVersion = currentFolderName;
									printOutLog("INFO", "Profiler version found by using property file !!!");
									break;
								}
								//we are checking version number to capture based on greatest version available in folder
								try{
									// Names that are not numbers, such as vx, are skipped. For
									// example, v2 and v10 give 10, because the numbers are
									// compared as integers rather than as text.
									int currentVersionInFolder = Integer.parseInt(versionString);
									if(currentVersionInFolder > selectedVersion) {
										selectedVersion = currentVersionInFolder;
										bestFitProfilerVersion = currentFolderName;
									}
								} catch(Exception ex) {
									//no need of logging here
								}
							}
						}
					}
				}			
			}
		}
		
		printOutLog("INFO","Profiler found on the folder " + bestFitProfilerVersion + " !!!");
		if(bestFitProfilerVersion != null) {
			selectedFolder = btmTopLevelFolder + File.separator + bestFitProfilerVersion;
		}
		return selectedFolder;
	}

    // Steps run in order: validate the options, add eg_javaagent.jar from the version folder,
    // resolve the home and log folders, add eg_btm.jar from the home folder, prepare module access
    // on Java 9 and later, then construct JavaAgent. If processArguments returns false, or the
    // home folder cannot be resolved, no agent is created.
    public static void premain(String args, Instrumentation inst) {
		System.out.println("                           Example Monitoring Ltd. - Java Business Transaction Monitor                     ");
		System.out.println("=========================================================================================================");
		printOutLog("INFO","Checking for presence of environment variable " + prettyPrint(getSystemEnvVariable()));
		// Only one agent instance is loaded per JVM
		if(eGJavaAgent != null) {			
			printOutLog("ERROR", "The application is either already instrumented using eG BTM or the '-javaagent' vm argument for eG BTM is added more than once. Hence not loading eG BTM agent");
			return;
		}
		// Print System Properties
		printOutLog("INFO","Checking for presence of system properties " + prettyPrint(getSystemProperties()));
		printVmArgs();
		if(processArguments(args,inst)) {
			//adding eg_javaagent.jar
			// getting the path of agent directory;
			String btmSystemPath = getJavaAgentFolderPath();
			ArrayList<String> versionInformationList = new ArrayList<String>();
			// With no version folder, eg_javaagent.jar is not added and the version list stays
			// empty, but the load still continues.
			if(btmSystemPath != null) {
				// this location will contain eg_javaagent.jar
				String btmPath = btmSystemPath + File.separator + javaAgentJarName;
				File fileJavaAgent = new File(btmPath);
				try {
                    inst.appendToBootstrapClassLoaderSearch(new JarFile(fileJavaAgent));	
                    versionInformationList = readManifest(btmPath);					
                } catch (Throwable t) {
					printOutLog("ERROR", "Exception while adding "+btmPath+" to BootstrapClassLoader" + stackTraceString(t));
					// If the jar cannot be added, the load stops here and eGJavaAgent stays null,
					// so agentmain clears its in-progress flag.
					return;
                }
			}
			// Adds com.eg to the JBoss system packages
			if(!isVmAttach) {
				addToSystemPackages();
			}			

			propsHome = System.getProperty(EG_PROPS_HOME);
			logHome = System.getProperty(EG_LOG_HOME);
			btmHome = getBtmHomeFolder(propsHome,logHome);
            printOutLog("INFO", "Checking for presence of system properties \n" + prettyPrint(getSystemProperties()));
            if (btmHome != null && btmHome.length() > 0) {
            	String javaVersion = System.getProperty("java.version");
				JavaVersion version = JavaVersion.getJavaVersion(javaVersion);
				printOutLog("INFO","Java version used by the application is : " + javaVersion);
				
				printOutLog("INFO","BTM jar file directory is : " + btmHome);
				printOutLog("INFO","Property file directory is  : " + propsHome);
				printOutLog("INFO","BTM log file directory is : " + logFolderHome);
				boolean isJava6_7_8_9 = false;
				boolean isJava5 = false;
				boolean isJava9 = false;
                boolean isAgentAppended = false;
                
                if (version.isJava9Higher()) {    

                	printOutLog("INFO", "Java " +javaVersion+ " detected !!!");
                	try {
	                	if(javaModuleUtil == null) {
							// The utility is loaded by name and built through its Instrumentation
							// constructor, so this class has no compile-time link to the
							// implementation.
							synchronized(Agent.class) {
								if(javaModuleUtil == null) {
									Constructor<IJavaModuleBootUtil> constructor = (Constructor<IJavaModuleBootUtil>) Class
											.forName(JAVA_MODULE_UTILITY_CLASS).getConstructor(Instrumentation.class);
									constructor.setAccessible(true);
									javaModuleUtil = constructor.newInstance(inst);
								}
							}
						}           
						javaModuleUtil.startup();
						// The helper must be started before any exports or opens are requested
						// through it.
						grantReflectiveAccessJavaModules(inst);
						isJava9 = true;
						isJava6_7_8_9 = true;
						isAgentAppended = appendJarToBootstrapClassLoader(btmHome,inst,btmJarName);
                	} catch(Exception ex) {
                		printOutLog("ERROR", "Java agent fails to initialize under Java 9 because " + stackTraceString(ex));
                		return;
                	}       			
                } 
                else {
                	switch (version) {
	                	case JAVA_8 :
	                	case JAVA_7 :
								case JAVA_6 :
									isAgentAppended = appendJarToBootstrapClassLoader(btmHome,inst,btmJarName);
									isJava6_7_8_9 = true;
									break;
	        			case JAVA_5 :
	                		isJava5 = true;
	                		break;
	        			// An unsupported version is logged, but a JavaAgent is still built below
	        			// with every version flag false.
	        			default :
                			printOutLog("ERROR", "Unsupported version of JRE " + javaVersion + ". Hence not loading eG BTM agent");
                			break;
	        		}
                }
                
                try {
                    // Open the LDAP and RMI transport packages to this module
                    if (isJava9 && null != javaModuleUtil) {
                    	exportAndOpensPackages(new String[] {"java.naming"},"com.sun.jndi.ldap");
                    	exportAndOpensPackages(new String[] {"java.rmi"},"sun.rmi.transport.tcp");
                    }
                    eGJavaAgent = new JavaAgent(inst, isJava5,  isJava6_7_8_9, isAgentAppended,isJava9,isVmAttach, versionInformationList);
                } catch (Throwable t) {
                	printOutLog("ERROR", stackTraceString(t));
                }
			} else {
				printOutLog("INFO","Could not find the BTM Home Folder, please restart with system property EG_BTM_HOME");
			}
		}
	}
	
	/**
	 * As we are providing optional parameters in Equals format so instead of using the same
	 * printing in the below format just to know these parameters in our log 
	 */
	private static void printVmArgs() {
		// Only logs the options of each -javaagent argument. The jar path before the first '=' is
		// logged as the name, and each comma-separated option is logged on its own line.
		printOutLog("INFO", "Checking for the presence of optional parameters for '-javaagent' vm argument");
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> vmArgs = runtimeMxBean.getInputArguments();
		if(vmArgs != null) {
			for(int index = 0 ; index < vmArgs.size();index++) {
				String currentArg = vmArgs.get(index);
				if(currentArg.startsWith("-javaagent:")) {
					String agentToken = currentArg.substring("-javaagent:".length());
					// '=' separates the agent jar path from its options
					int equalsIndex = agentToken.indexOf("=");
					if(equalsIndex > 0) {
						String agentName = agentToken.substring(0,equalsIndex);
						printOutLog("INFO", "javaagent name : " + agentName);
						String cmds = agentToken.substring(equalsIndex+1);
						if(cmds != null && cmds.length() > 0) {
							StringTokenizer st = new StringTokenizer(cmds,",");
							while(st.hasMoreTokens()) {
								printOutLog("INFO", st.nextToken());
							}	
						}
					}
				}
			}
		}
	}
	
	// Only keys containing "eg", "EG" or "BTM" are included, which keeps the logged property dump
	// short.
	private static String prettyPrint(Properties map) {
		Set entrySet = map.entrySet();
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for(Iterator it = entrySet.iterator();it.hasNext();) {
			Map.Entry obj = (Entry) it.next();
			if(obj.getKey().toString().contains("eg") || obj.getKey().toString().contains("EG") || obj.getKey().toString().contains("BTM") ) {
				sb.append(obj.getKey() + "=" + obj.getValue() + " ");
			} else {
				continue;
			}
		}
		sb.append("}");
		return sb.toString();		
	}
	
	private static void addToSystemPackages() {
		addForOSGIservers();		
	}

    // Each named module gets its own one-entry map for the package, with this agent's module as
    // the only target. An exception logs the error and ends the loop, so the remaining modules are
    // skipped.
    private static void exportAndOpensPackages(String[] moduleNames, String packageName) {
    	try {
		
			Object me = javaModuleUtil.getThisModule();
			for (int i = 0; i < moduleNames.length; i++) {
				String moduleName = moduleNames[i];					
				// The package is exported and opened from each module, such as "java.naming", to
				// this agent's module.
				Object moduleNamed = javaModuleUtil.locateModuleByName(moduleName);				
				Set<Object> modulesToExport =  new HashSet<Object>();
				modulesToExport.add(me);
				Map<String,Set<Object>> exportMap = new HashMap<String,Set<Object>>();
				exportMap.put(packageName, modulesToExport);
				javaModuleUtil.addExportsAndOpens(moduleNamed, Collections.EMPTY_MAP, exportMap); 	
				
			}
			
		}catch(Exception ex) {
			printOutLog("ERROR",stackTraceString(ex));	
		}
    }
	
	// Adds com.eg to jboss.modules.system.pkgs only when that property already has a value that
	// does not include com.eg. For example, "a" becomes "a,com.eg" and "a," becomes "a,com.eg".
	private static void addForOSGIservers() {
		String jbossSystemPackages = System.getProperty("jboss.modules.system.pkgs");
		if(jbossSystemPackages != null && jbossSystemPackages.length() > 0 && !jbossSystemPackages.contains("com.eg") ) {
			StringBuilder sb = new StringBuilder();
			if(jbossSystemPackages.endsWith(",")) {
				sb.append(jbossSystemPackages).append("com.eg");
			} else {
				sb.append(jbossSystemPackages).append(",").append("com.eg");
			}
			
			System.setProperty("jboss.modules.system.pkgs",sb.toString());
			printOutLog("INFO", " jboss.modules.system.pkgs value : " + System.getProperty("jboss.modules.system.pkgs"));
		}
	}
	
	// Opens five packages of the base module to this agent's module. All five entries share one
	// target set, and any failure is only logged.
	private static void grantReflectiveAccessJavaModules(Instrumentation inst) {
		try {
			
			Map<String,Set<Object>> modulesToOpen = new HashMap<String,Set<Object>>();
			Object my = javaModuleUtil.getThisModule();
			Object base = javaModuleUtil.getBaseModule();
			Set<Object> modulesToOpenTo = new HashSet<Object>();
			modulesToOpenTo.add(my);
			
			modulesToOpen.put("sun.net.www.protocol.http", modulesToOpenTo);
			
			modulesToOpen.put("sun.net.www", modulesToOpenTo);
			
			modulesToOpen.put("java.util.concurrent", modulesToOpenTo);
			
			modulesToOpen.put("java.net", modulesToOpenTo);
			
			modulesToOpen.put("jdk.internal.reflect", modulesToOpenTo);
			
			javaModuleUtil.addExportsAndOpens(base, Collections.EMPTY_MAP, modulesToOpen);
			
			
		}catch(Exception ex) {
			printOutLog("ERROR",stackTraceString(ex));	
		}			
	}
	
	// Returns true only after the jar has been opened and added. The path is joined with '/'
	// whatever the platform.
	private static boolean appendJarToBootstrapClassLoader(String bootstrapPath,Instrumentation inst,String jarName) {
		File fl = new File(bootstrapPath + "/" + jarName);
		JarFile jFile = null;
		boolean isClassLoaded = false;
		try {			
			jFile = new JarFile(fl);
			inst.appendToBootstrapClassLoaderSearch(jFile);
			isClassLoaded = true;
		}catch(Exception ex) {
			printOutLog("ERROR", "Exception while adding BTM jar file to BootstrapClassLoader" + stackTraceString(ex));
		} 
		return isClassLoaded;
	}
	
	/**
	 * It will set the BTM Home and Props Home and return the same
	 * @return
	 */
	private static String getBtmHomeFolder(String propsHome,String logHome) {
		// When this class is loaded by a URLClassLoader, the first URL ending in eg_btm.jar gives
		// the folder. For example, /opt/btm/eg_btm.jar gives /opt/btm. If no URL matches, the
		// method returns null without calling setEgSystemProperties.
		String selectedFolder = null;
		JarFile btmJarFile = null;
		ClassLoader localLoader = Agent.class.getClassLoader();
		printOutLog("INFO","Checking for BTM jar file presence & locating BTM jar file directory using jar files loaded in JVM");
		if (localLoader instanceof URLClassLoader) {
			URLClassLoader urlLoader = (URLClassLoader) localLoader;
			URL[] jars = urlLoader.getURLs();
			for (int index = 0; index < jars.length; index++) {
				String urlJar = jars[index].getFile();
				if (urlJar != null && urlJar.endsWith(btmJarName)) {
					try {
						btmJarFile = new JarFile(new File(jars[index].toURI()));
						String jarPath = btmJarFile.getName();
						// The minus one also removes the separator before the jar name.
						selectedFolder = jarPath.substring(0,jarPath.indexOf(btmJarName )- 1);
						setEgSystemProperties(selectedFolder,propsHome);
						return selectedFolder;
					} catch (Exception ex) {
						printOutLog("ERROR", stackTraceString(ex));
					} finally {
						if (btmJarFile != null) {
							try {
								btmJarFile.close();
							} catch (IOException ex) {
								
							}
						}
					}
				}
			}
		} else {
			// Fall back to the class path, the -javaagent argument and then EG_BTM_HOME
			selectedFolder = getEGAgentInstallDirectory();
			if(selectedFolder == null)
				selectedFolder = getAgentDirFromInputArgs();
			if (selectedFolder == null)
				selectedFolder = System.getProperty(EG_BTM_HOME);
			setEgSystemProperties(selectedFolder,propsHome);
		}
		return selectedFolder;
	}
	
	/**
	 * It will set the other properties in system properties such as EG_BTM_HOME , EG_LOG_HOME
	 * @param selectedFolder
	 * @param propsHome
	 */
	private static void setEgSystemProperties(String selectedFolder, String propsHome) {
		// A set props folder replaces the folder that was found, as EG_BTM_HOME. The log folder
		// comes from the static logHome field, not from this method's parameters. "none" is passed
		// through unchecked; any other log folder is then replaced by the first writable folder in
		// the fallback chain.
		if(selectedFolder != null) {	
			
			if(propsHome != null && propsHome.length() > 0) {
				//override BTM home by Props Home
				selectedFolder = propsHome;
				System.setProperty(EG_BTM_HOME,propsHome);				
			} else {
				propsHome = selectedFolder;
				Agent.propsHome = selectedFolder;
				System.setProperty(EG_BTM_HOME,selectedFolder);
			}
			
			if(selectedFolder != null && selectedFolder.length() > 0) {
				
				// If EG_LOG_HOME is not defined separately , the BTM home is used
				if( logHome != null && logHome.length() > 0) {
					if(logHome.equalsIgnoreCase("none")) {
						System.setProperty(EG_LOG_HOME,"none");
					}
					else {
						logFolderHome = logHome;
						System.setProperty(EG_LOG_HOME,logFolderHome);
					}
				}
				else {
					logFolderHome = selectedFolder;
					System.setProperty(EG_LOG_HOME,logFolderHome);
				}
			
				
				// Trying to validate the log folder with 
				//1. EG_LOG_HOME specified folder 
				//2. EG_BTM_HOME
				//3. Java Temp Folder
				//4. User Tmp Folder 
				//5. /tmp folder (if applicable)
				String validatedLogFolder = validateLogFolderHome(logFolderHome);
				if(validatedLogFolder != null && validatedLogFolder.length() > 0) {
					logFolderHome = validatedLogFolder;
					 System.setProperty(EG_LOG_HOME,logFolderHome);
				}
			}
			
		}
	}
	
	// Tries each candidate folder in turn and records in BTM_CLEANUP which step succeeded. LC004
	// and LC005 are used on both the Windows and the other branches. It returns null if nothing is
	// writable, and the caller then keeps the folder it had.
	private static String validateLogFolderHome(String logFolderHome) {
		String folder = logFolderHome;
		if(folder != null) {
			// 1. EG_LOG_HOME specified folder 
			if(isFileWritePermissionAvailable(folder)) {
				System.setProperty("BTM_CLEANUP", "LC001");
				return folder;
			}
			// 2. EG_BTM_HOME
			folder = System.getProperty(EG_BTM_HOME);
			if(folder != null && isFileWritePermissionAvailable(folder)) {
				System.setProperty("BTM_CLEANUP", "LC002");
				return folder;
			}
			// 3. Java Temp Folder
			folder = System.getProperty("java.io.tmpdir");
			if(isFileWritePermissionAvailable(folder)) {
				System.setProperty("BTM_CLEANUP", "LC003");
				return folder;
			}
			// 4. User Tmp Folder (if applicable)
			String osName = System.getProperty("os.name");
			String osNameLower = osName!=null?osName.toLowerCase():"";
			boolean isWindows = (osNameLower.indexOf("windows") >= 0);
			if(!isWindows) {
				String unixUser = System.getenv("USER");
				if(unixUser != null && unixUser.length() > 0) {
					try {
						folder = "/home/" + unixUser + "/tmp";
						File newFile = new File(folder);
						// Creates the per-user tmp folder if it is missing before testing it;
						// mkdir failing is not checked here, because the write test that follows
						// covers it.
						newFile.mkdir();
						if(isFileWritePermissionAvailable(folder)) {
							System.setProperty("BTM_CLEANUP", "LC004");
							return folder;
						}
					}catch(Exception ex) {
						
					}				
				}
				folder = "/tmp";
				if(isFileWritePermissionAvailable(folder)) {
					System.setProperty("BTM_CLEANUP", "LC005");
					return folder;
				}
			} else {
				folder = System.getenv("TEMP");
				if(isFileWritePermissionAvailable(folder)) {
					System.setProperty("BTM_CLEANUP", "LC004");
					return folder;
				}
				//For Windows 
				String systemRoot = System.getenv("SYSTEMROOT");
				if(systemRoot != null && systemRoot.length() > 0) {
					folder = systemRoot + "/Temp";
					if(isFileWritePermissionAvailable(folder)) {
						System.setProperty("BTM_CLEANUP", "LC005");
						return folder;
					}
				}
			}			
			printOutLog("INFO", folder + " - eG BTM is unable write logs due to READ/WRITE permission : " + folder );
		}
		return null;
	}
	
	// Requires the folder to exist, to report itself writable, and to accept a real file create
	// and delete. The canWrite flag alone is not relied on.
	private static boolean isFileWritePermissionAvailable(String folderLocation) {
		if(folderLocation != null) {
			File file = new File(folderLocation);
			boolean isExist = file.exists();
			boolean canWrite = file.canWrite();
			/**
			 * We are touching a file and then verifying whether we really have write permission or not 
			 */
			long currentTime = System.currentTimeMillis();
			// The millisecond timestamp makes the probe file name unique to this check.
			File verifiationFile = new File(folderLocation + File.separator + "BTMReadMe_" + currentTime + ".txt");
			boolean isVerifiedCanWrite = canWriteVerification(verifiationFile);
			
			printOutLog("INFO", "The logging folder " + folderLocation + " isExist : " + isExist + ", canWrite : " + canWrite + ", canWriteVerfication : " + isVerifiedCanWrite);

			return isExist && canWrite && isVerifiedCanWrite;	
		}		
		return false;
	}
	
	// Returns true when createNewFile does not throw. Its boolean result is not checked, so a
	// probe file that already exists also counts as writable.
	private static boolean canWriteVerification(File file) {
		try {
			fileDelete(file);
			file.createNewFile();
			fileDelete(file); // We are deleting to revert the scenario
			return true;
		}catch(Exception exp) {
			//no need to log
		}
		return false;
	}
	
	private static void fileDelete(File file) {
		try {
			if(file.exists()) {
				file.delete();
			}
		}catch (Exception exp) {
			//no need to log
		}		
	}

	
	// The last class path entry is checked first, then every entry in order. Matching uses
	// contains, so any entry whose path includes the jar name qualifies.
	private static String getEGAgentInstallDirectory() {
		try {
			String classpath = System.getProperty("java.class.path");
			String lastEntry = classpath.substring(classpath.lastIndexOf(File.pathSeparator) + 1);
			if (lastEntry.contains(btmJarName)) {
				return getInstallDirPath(lastEntry);
			} else {
				StringTokenizer classpathTokenizer = new StringTokenizer(classpath, File.pathSeparator);
				while (classpathTokenizer.hasMoreTokens()) {
					String classpathEntry = classpathTokenizer.nextToken();
					if (classpathEntry.contains(btmJarName)) {
						return getInstallDirPath(classpathEntry);
					}
				}
			}
		} catch (Exception ex) {
			printOutLog("ERROR",stackTraceString(ex));
		}
		return null;
	}

	// Returns the canonical parent folder only if the jar path exists; otherwise, or on an I/O
	// error, it returns null.
	private static String getInstallDirPath(String jarPath) {
		if ( new File(jarPath).exists() ) {
			File parentDir = new File(jarPath).getParentFile();
			if (null != parentDir) {
				try {
					return parentDir.getCanonicalPath();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * It will get the agent jar location by parsing all the arguments found in JVM for the case the current module is
	 * loaded on the fly using VM context
	 * @return
	 */
	private static String getAgentDirFromInputArgs() {
		// Returns the folder before the last "/eg_btm.jar" or "\eg_btm.jar" of the first matching
		// -javaagent argument. For example, -javaagent:/opt/btm/eg_btm.jar=EG_LOG_HOME=/l gives
		// /opt/btm. A bare eg_btm.jar path has index 0 and is rejected.
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> vmArgs = runtimeMxBean.getInputArguments();
		String agentDir = null;
		String jarPath = "/" + btmJarName;
		String windowsJarPath = "\\" + btmJarName;
		if(vmArgs != null) {
			for(int index = 0 ; index < vmArgs.size();index++) {
				String currentArg = vmArgs.get(index);
				if(currentArg.startsWith("-javaagent:") && currentArg.indexOf(btmJarName) >= 0) {
					printOutLog("INFO", "Found -javaagent args :" + currentArg);
					agentDir = currentArg.substring("-javaagent:".length());
					if(agentDir.length() > 0) {
						int valueIndex = agentDir.lastIndexOf(jarPath);
						if(valueIndex == -1) {
							// checking for windows to check for "\"
							valueIndex = agentDir.lastIndexOf(windowsJarPath);
						}
						if(valueIndex > 0) {
							return agentDir.substring(0,valueIndex);
						} else {
							printOutLog("WARN", " Could not parse BTM home directory based on -javaagent entry " + agentDir);
						}
					}	
				}
			}
		}	
		return null;
	}
	
	// Turns a throwable's printed stack trace into a string for printOutLog.
	private static String stackTraceString(Throwable th) {
		try {
			StringWriter sw = new StringWriter();
			th.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		} catch (Exception e) {
			printOutLog("ERROR","Exception occured while converting stacktrace " + stackTraceString(e));
			return null;
		}
	}
	
	// With LIST it prints the id and display name of each JVM the attach API can see. With a
	// process id it loads this jar into that JVM, passing EG_BTM_HOME set to this jar's folder. An
	// optional second argument is appended as is, so it must itself be a key=value pair.
	public static void main(String[] args) throws RuntimeException {
		if(args.length == 0) {
			System.out.println("******************************************************\n");
			System.out.println("Usage : java com.eg.agent.Agent [LIST] or [<<PID>>]");
			System.out.println("\n******************************************************");
			return;
		}
		try {
				if(args[0].equals("LIST")) {
				// The list is reached by reflection, while the attach below uses the class
				// directly, so both need the attach API on the class path.
				Class virtualMachineClass = Class.forName(VM_CLASS);
				Method listVMs = virtualMachineClass.getMethod("list");
				listVMs.setAccessible(true);
				List<Object> virtualMachines = (List) listVMs.invoke(null);
				if(virtualMachines != null && virtualMachines.size() > 0) {
					System.out.println("******************************************************");
					System.out.println("Found the following Java Virtual Machines(JVM).");
					System.out.println("******************************************************");
					for(int index = 0; index < virtualMachines.size();index++) {
						Object object = virtualMachines.get(index);
						Method nameMethod = object.getClass().getMethod("displayName");
						Method pidMethod = object.getClass().getMethod("id");
						
						String name = (String) nameMethod.invoke(object);
						String pid = (String) pidMethod.invoke(object);
						System.out.println(pid + "  -  " + name);
					}
				} else {
					System.out.println("\n No Java Virtual Machines(JVM) found.");
				}
			} else {
				String pid = args[0];
				String btmHome = null;
				if(args.length > 1) {
					btmHome = args[1];
				}
						
				String agentJarPath = new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
				agentJarPath = convertFileSeparators(agentJarPath,File.separatorChar);
				String agentFolder = agentJarPath.substring(0,agentJarPath.lastIndexOf(File.separator));
				StringBuilder sb = new StringBuilder();
				sb.append(EG_BTM_HOME).append("=").append(agentFolder);
				if(btmHome != null) {
					sb.append(",").append(btmHome);
				}
				VirtualMachine vm = VirtualMachine.attach(pid);
				try {
					vm.loadAgent(agentJarPath,sb.toString());
				} finally {
					vm.detach();
				}
				System.out.println("Load Agent (-javaagent) request to the process ID " + pid + " is sent successfully.");
				System.out.println("To know detailed information/status about addition of -javaagent, please look at the application server log file.");
				System.out.println("BTM jar file is used from " + agentJarPath + " directory.");
			}
		} catch(Throwable th) {
			printOutLog("ERROR", "Exception occured while using VM Attach " + stackTraceString(th));
		}
	}
	
	private static String convertFileSeparators( String name, char targetSeparatorChar ) {
		// Only Windows targets are changed. For example, /C:/a/eg_btm.jar becomes C:\a\eg_btm.jar,
		// because the leading separator is dropped after the replacement.
		if (targetSeparatorChar == '\\') {
			if (name == null || name.indexOf('/') == -1) return name;
			name = name.replace('/', '\\');
			if (name.charAt(0) == '\\') name = name.substring(1);
		}
		return name;
	}

	public static String getBtmJarName() {
		return btmJarName;
	}
	
	// Writes to standard output with a timestamp and level. An empty or null level becomes INFO,
	// and a null message prints nothing.
	private static void printOutLog(String type, String message) {
		
		if(type == null || type.length() == 0) {
			type = "INFO";
		}
		if(message != null) {
			System.out.println(new Date() + " " + type + "  [eG BTM] " + message);
		}	
	}

	// Returns the single JavaAgent of this class loader, or null before a load has succeeded.
	static Object getJavaAgentObject()
	{
		return eGJavaAgent;
	}
	
	// Only environment keys containing "EG" are shown.
	private static String prettyPrint(Map<String,String> map) {
		StringBuilder sb = new StringBuilder();
		Set<Entry<String, String>> entrySet = map.entrySet();
		sb.append("{");
		for (Entry<String, String> entry : entrySet) {
			if(entry.getKey().contains("EG")) {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append(" ");
			}	
		}	
		sb.append("}");		
		return sb.toString();
	}
	
	// Falls back to an empty map if reading the environment throws, so the callers' logging never
	// fails here.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map getSystemEnvVariable() {
		try{
			return System.getenv();
		}catch(Throwable throwable){
			return new HashMap();
		}
	}
	
	/**
	 * Gets the system properties.<br>
	 * If {@code System.getProperties} throws an exception or {@code Error}, empty {@code Properties} will be returned.
	 *
	 * @return {@code Properties} of the system properties
	 */
	public static Properties getSystemProperties() {
		try{
			return System.getProperties();
		}catch(Throwable throwable){
			return new Properties();
		}
	}

}

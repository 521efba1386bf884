/*
 * Tracks which processes are attached to an account by keeping one file per process id in the
 * account's process directory, and stores key/value properties such as a deployment GUID inside
 * those files. Attaching creates an empty file, detaching deletes it, and a process counts as
 * attached exactly while its file exists. Property reads and writes run inside retries with a
 * shared strategy, and writes do a synchronized load, set and atomic store. A static lookup lets
 * callers read properties without a registered manager by falling back to the account's process
 * directory.
 */
package com.elsatia.component;

import com.elsatia.component.management.ProcessAttachmentManagerMXBean;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryException;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProcessAttachmentManager implements ProcessAttachmentManagerMXBean, Service {

	private static final Logger logger = Logger.getLogger(ProcessAttachmentManager.class.getName());
	public static final String SERVICE_NAME = "ProcessAttachmentManager";
	private static final String DEPLOYMENT_GUID = "deploymentGuid";

	private final AccountConfig _accountConfig;
	private final File _directory;

	/**
	 * Static, so every manager shares this strategy for both property reads and property writes.
	 */
	private static final RetryStrategy MEDIUM_RETRY = new PhasedRetry(4);

	public ProcessAttachmentManager(AccountConfig accountConfig) {
		_accountConfig = accountConfig;
		_directory = _accountConfig.getProcessDirectory();
	}

	@Override
	public String getName() {
		return SERVICE_NAME;
	}

	@Override
	public void stop() {
		// no-op
	}

	/**
	 * Checks control permission, then registers in the account's service registry, which is what
	 * lets getInstance find this manager by SERVICE_NAME; returns this for chaining.
	 */
	public ProcessAttachmentManager registerInstance() {

		ManagementUtil.checkControlPermission();
		_accountConfig.getServiceRegistry().register(this);
		return this;
	}

	/**
	 * getProcessAttachmentProperty treats a null result as "no registered manager" and builds the
	 * path from the config instead.
	 */
	public static ProcessAttachmentManager getInstance(AccountConfig accountConfig) {
		return (ProcessAttachmentManager) accountConfig.getService(SERVICE_NAME);
	}

	@Override
	public List<String> getAttachedProcesses() {

		List<String> processes = new ArrayList<String>();

		// A missing or unreadable directory yields an empty list rather than an error.
		if (FileUtil.isReadableDirectory(_directory)) {

			for (File file : _directory.listFiles(FileUtil.fileFilter())) {
				// File names are the process ids, because getProcessAttachmentFile names each file
				// after its id.
				processes.add(file.getName());
			}
		}

		return processes;
	}

	public void attachProcess(String processId) {

		ManagementUtil.checkControlPermission();
		File process = getProcessAttachmentFile(processId);

		// An existing file is left untouched, so properties already stored in it survive a
		// repeated attach.
		if (!process.isFile()) {

			try {
				// Failures here are logged, not thrown, so callers learn of them only through
				// isProcessAttached.
				FileUtil.ensureParentDir(process);
				process.createNewFile();
			} catch (Exception e) { 
				logger.log(Level.SEVERE, "Error attaching processId " + processId, e);
			}
		}
	}

	public void updateDeploymentGuid(String processId, String deploymentGuid) throws IOException {
		updateProcessAttachmentProperty(processId, deploymentGuid, DEPLOYMENT_GUID);
	}

	public void updateProcessAttachmentProperty(final String processId, final String propertyValue, final String propertyName)
			throws IOException {
		

		ManagementUtil.checkControlPermission();

		try {
			new Retryable<Object>(MEDIUM_RETRY) {

				@Override
				protected Object execute() throws Exception {
					File process = getProcessAttachmentFile(processId);

					// With no attachment file the update silently does nothing, so attachProcess
					// must run first; returning null ends the call without a retry.
					if (!FileUtil.isUseableFile(process)) {
						return null;
					}
					// serialize read-modify-write of the attachment file within this manager

					synchronized (ProcessAttachmentManager.this) {
						Properties p = PropertyUtil.load(process);
						p.setProperty(propertyName, propertyValue);
						PropertyUtil.storeAtomic(process, p, null, true);
					}
					return null;
				}

				@Override
				public String toString() {
					return "Update attachment property " + propertyName;
				}
			}.call();

		} catch (RetryException e) {
			logger.severe("Error updating property, retries exhausted for processId  " + processId + e);
			// Exhausted retries surface as an IOException whose cause is the error from the
			// retried work.
			throw new IOException("Error updating property, retries exhausted for processId  " + processId, e.getCause());
		}
	}

	/**
	 * Static so the GUID can be read with only an AccountConfig, using the same property key that
	 * updateDeploymentGuid writes.
	 */
	public static String getDeploymentGuid(String processId, final AccountConfig config) throws IOException {
		return getProcessAttachmentProperty(processId, config, DEPLOYMENT_GUID);
	}

	/**
	 * the value stored on the file
	 * 
	 * @param processId
	 * @param config
	 * @param propertyName
	 * @return property on the file
	 * @throws IOException 
	 */
	public static String getProcessAttachmentProperty(final String processId, final AccountConfig config, final String propertyName) throws IOException {

		try {

			return new Retryable<String>(MEDIUM_RETRY) {

				@Override
				protected String execute() throws Exception {
					ProcessAttachmentManager mgr = getInstance(config);
					// Uses the registered manager's directory when there is one, else the config's
					// process directory; both give the same path, for example id "p1" resolves to
					// that directory's child "p1".
					final File process = (mgr != null) ? mgr.getProcessAttachmentFile(processId) : getProcessAttachmentFile(processId, config.getProcessDirectory());
					if (!FileUtil.isReadableFile(process)) {
						// An unattached process returns null, the same result as a missing
						// property.
						return null;
					}
					Properties p = PropertyUtil.load(process);
					return p.getProperty(propertyName);
				}

				@Override
				public String toString() {
					return "Get attachment property " + propertyName;
				}
			}.call();
		} catch (RetryException e) {
			logger.severe("Error getting property, retries exhausted for processId  " + processId + e);
			throw new IOException("Error getting property, retries exhausted for processId  " + processId, e.getCause());
		}
	}

	@Override
	public void detachProcess(String processId) {

		ManagementUtil.checkControlPermission();
		File process = getProcessAttachmentFile(processId);

		// Detaching an id with no file is a no-op.
		if (process.isFile()) {

			try {

				// A false return from delete is turned into an exception only so the log shows the
				// path; it is still caught and logged, not rethrown.
				if (!process.delete()) {
					throw new IOException("Cannot delete file: " + process.getAbsolutePath());
				}

			} catch (Exception e) { 
				logger.log(Level.SEVERE, "Error detaching processId " + processId, e);
			}
		}
	}

	@Override
	public boolean isProcessAttached(String processId) {

		// Only a regular file counts; a directory with the same name does not.
		return getProcessAttachmentFile(processId).isFile();
	}

	public ProcessMetaInfo getProcessInfo(String processId) {
		return new ProcessMetaInfo(processId, isProcessAttached(processId), _accountConfig);
	}

	private File getProcessAttachmentFile(String processId) {

		return getProcessAttachmentFile(processId, _directory);
	}

	private static File getProcessAttachmentFile(String processId, File directory) {

		// The process id is used directly as the file name under the given directory.
		return new File(directory, processId);
	}


}

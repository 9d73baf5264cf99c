package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.data.RegionId;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.IProgressListener;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.architecture.UnitData;
import com.garnelix.harmony.common.device.services.architecture.UnitEvent;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.statevariable.IStateVariableService;
import com.garnelix.harmony.common.device.services.statevariable.StateVariable;
import com.garnelix.harmony.common.device.services.statevariable.StateVariables;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService;
import com.garnelix.harmony.common.device.services.zwave.IZwaveSerialService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.VersionHelper;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.data.HarmonyConfigXml;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Updates a unit from one EZHex file or from a HarmonyConfigFile with one binary per region. The
 * stages run in a fixed order in executeInternal, and a failing stage records itself in the
 * StageTransitionalInfo.
 */
public class UpdateOperation extends AbstractUpdateOperation
{
	private EZHex m_ezHex = null;
	private HarmonyConfigFile m_ConfigFile = null;
	private HarmonyConfigXml mConfigXml = null;
	private int m_NumberOfFiles = 0;
	private IStateVariableService m_StateVariableService;
	private IArchitectureService m_ArchitectureService;
	private ITimeService m_TimeService;

	// Z-Wave Service for managing RF information.
	private IZwaveSerialService m_ZwaveService;

	/**
	 * No code here assigns this. The main update passes it negated (false), and the
	 * connectivity-check branch passes it as is (true).
	 */
	private static boolean IS_CONNECTIVITY_CHECK = true;

	private static final Logger LOGGER = Logger.getLogger(UpdateOperation.class);

	public UpdateOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent,
			Skin i_Skin, EZHex ezHex)
	{
		super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
		m_ezHex = ezHex;
		m_NumberOfFiles = 1;
		// ezHex must not be null, because it is dereferenced here.
		mConfigXml = m_ezHex.getConfigXml();
	}

	public UpdateOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent,
			Skin i_Skin, HarmonyConfigFile file)
	{
		super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
		m_ConfigFile = file;
		mConfigXml = m_ConfigFile.getConfigXml();
		// getData and getRegionId index this same list of binary file names, from 0 to
		// m_NumberOfFiles - 1.
		m_NumberOfFiles = m_ConfigFile.getBinaryFileNames().size();
	}

	public OperationType getOperationType()
	{
		return OperationType.UPDATE;
	}

	/**
	 * Get the file region ID for the input file. if EZ hex file, it is region
	 * 4, if a HARMONY_CONFIG file, then it is the region ID.
	 * 
	 * @param index
	 *            the index of the file to be downloaded in the binary file list
	 * @return the region ID from the File Names.
	 */
	private int getRegionId(final int index)
	{
		// For an EZHex the index is ignored, so every pass gets the same region and data.
		if (m_ezHex != null)
			return RegionId.USER_CONFIG_REGION;
		else return HarmonyConfigFile.getRegionNumber((String) m_ConfigFile.getBinaryFileNames().get(index));

	}

	private byte[] getData(final int index) throws ServiceException
	{
		if (m_ezHex != null) {
			return m_ezHex.getBinaryData();
		} else {
			try
			{
				return m_ConfigFile.getBytes((String) m_ConfigFile.getBinaryFileNames().get(index));
			} catch (IOException e)
			{
				throw new ServiceException("Invalid data of index (" + index + ") in file " + m_ConfigFile.getName()
						+ " : " + e.getMessage());
			}
		}
	}

	public void deleteFile()
	{
		if (m_ezHex != null) m_ezHex.delete();
		else if (m_ConfigFile != null) m_ConfigFile.delete();

	}

	/**
	 * Check the version information. This is intended to stop us from upgrading
	 * the wrong remote
	 * 
	 * @param stageInfo
	 *            contains tracking information for stage progress
	 * @throws ServiceException
	 *             when we don't know what remote type we have
	 */
	private void stageCheckFileVersion(StageTransitionalInfo stageInfo) throws ServiceException
	{
		String stageName = getMessageText("InformationStageCheckVersionInformation");
		addInformation(stageName);
		Element version = null;
		if (mConfigXml != null)
		{
			version = mConfigXml.getIntendedVersion();
			if (version == null) version = mConfigXml.getIntendedVersion2();
		}
		// version is null when there is no config XML or when neither intended version is present.
		// matchVersion then decides the result.
		boolean modelOk = stageInfo.versionHelper.matchVersion(getClientSoftwareVersion(), version);

		if (!modelOk)
		{
			ServiceException e = new ServiceException(MessageTranslator.getText(getCurrentSkin(),
					"MessageNoIntended" + getOperationType().getName()));
			setStageException(stageInfo, stageName, e);
			throw e;
		}

		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]
		{ stageName }));
	}

	/**
	 * Make sure our device is still there for the rest of the update process
	 * 
	 * @param stageInfo
	 *            contains tracking information for stage progress
	 */
	private void stagePingUnit(StageTransitionalInfo stageInfo) throws ServiceException
	{
		String stageName = getMessageText("InformationStagePingUnit");
		addInformation(stageName);
		boolean retry = false;
		// The step is repeated for as long as handleDisconnect returns true. When it returns
		// false, the stage is recorded before rethrowing, so the final error names this stage.
		do
		{
			try
			{
				retry = false;
				// The unit might be in sleep mode; this ping wakes it before the longer stages.
				getDiagnosticService().pingUDP(1);
			} catch (ServiceException e)
			{
				retry = handleDisconnect(0, 0);
				if (!retry)
				{
					setStageException(stageInfo, stageName, e);
					throw e;
				}
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]
				{ stageName }));
			}
		} while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]
		{ stageName }));
	}

	/**
	 * Get our state variables from the remote
	 * 
	 * @param stageInfo
	 *            contains tracking information for stage progress
	 * @throws ServiceException
	 *             when we know the reason for updating failed
	 */
	public void stageGetStateVariables(StageTransitionalInfo stageInfo) throws ServiceException
	{
		String stageName = getMessageText("InformationStageGetStateVariables");
		addInformation(stageName);
		boolean retry = false;
		do
		{
			try
			{
				retry = false;
				// Without a state variable service this stage succeeds and leaves
				// oldStateVariables unset. The state upload and restore then have nothing to send.
				if (getStateVariableService() != null)
				{
					stageInfo.oldStateVariables = getStateVariableService().getStateVariables();
				}
			} catch (ServiceException e)
			{
				retry = handleDisconnect(0, 0);
				if (!retry)
				{
					setStageException(stageInfo, stageName, e);
					throw e;
				}
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]
				{ stageName }));
			}
		} while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]
		{ stageName }));
	}

	/**
	 * Update the state variable information to the remote - will reset back to
	 * prior state after an update
	 * 
	 * @param stageInfo
	 *            contains tracking information for stage progress
	 * @throws ServiceException
	 *             when we know the reason for updating failed
	 */
	public void stageUpdateStateVariables(StageTransitionalInfo stageInfo) throws ServiceException
	{
		String stageName = getMessageText("InformationUpdatedStateVars");
		addInformation(stageName);
		boolean retry = false;
		do
		{
			try
			{
				retry = false;
				if (getStateVariableService() != null)
				{
					// This writes back the values read in stageGetStateVariables, so the remote
					// keeps its prior state after the update.
					getStateVariableService().updateStateVariables(stageInfo.oldStateVariables);
				}
			} catch (ServiceException e)
			{
				retry = handleDisconnect(0, 0);
				if (!retry)
				{
					setStageException(stageInfo, stageName, e);
					throw e;
				}
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]
				{ stageName }));
			}
		} while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]
		{ stageName }));
	}

	/**
	 * Upload our unitData to the web site
	 * 
	 * @param pc
	 *            holds our progress context
	 * @param stageInfo
	 *            tracking information for which stage we are on
	 * @throws ServiceException
	 *             when we know why the web didn't accept our upload
	 */
	private void stageUploadUnitDataToWeb(IProgressContext pc, StageTransitionalInfo stageInfo,
			final boolean isConnectivityCheck) throws ServiceException
	{
		String stageName = getMessageText("InformationStageUploadToWeb");
		addInformation(stageName);
		boolean retry = false;
		do
		{
			try
			{
				retry = false;
				// The document is rebuilt on every attempt, so a retry never appends to a
				// half-filled one.
				Element data = DomUtil.newXmlDocument("EASYZAPPERDATA");

				String stageInit = getMessageText("InformationInit");
				addInformation(stageInit);
				setProgressInfo("UpdateXmlForRemote");
				// This is recorded at once so that the finally block in executeInternal closes the
				// channel even if a later stage fails.
				stageInfo.initializedTcp = updateXMLForUnitData(pc, data, m_unit, stageInfo.versionHelper,
						stageInfo.oldStateVariables, isConnectivityCheck);

				if (LOGGER.isDebugEnabled()) LOGGER.debug("Data sent to the web was: " + DomUtil.getXml(data));

				// Background operations build the data, and may open the TCP channel, but never
				// post it.
				if (!isBackgoundOperation())
				{
					setProgressInfo("SendDataToWebServer");
					Element results = sendUnitDataToServer(m_unit, data, m_WebHostService.getUpdateStartUrl());
					// A null result means there is no upload service. It fails the same way as a
					// RESULT other than "Success".
					if (results == null || !"Success".equals(DomUtil.getXmlValue(results,
							"RESULT", "")))
					{
						throw new ServiceException("Service Abort");

					}
				}
			} catch (ServiceException e)
			{
				String errorMessage = e.getMessage();
				// "Service Failed" and "Service Abort" are server-side refusals. They are never
				// retried, and hasServerError makes executeInternal skip the completion post.
				if ("Service Failed".equals(errorMessage))
				{
					stageInfo.hasServerError = true;
					addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
					addError(MessageTranslator.getText(getCurrentSkin(), "ErrorAborted"));
					throw e;
				} else if ("Service Abort".equals(errorMessage))
				{
					stageInfo.hasServerError = true;
					addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
					addError(MessageTranslator.getText(getCurrentSkin(), "ErrorAborted"));
					throw e;
				} else
				{
					retry = handleDisconnect(0, 0);
					if (!retry)
					{
						setStageException(stageInfo, stageName, e);
						throw e;
					}
				}
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]
				{ stageName }));
			}
		} while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]
		{ stageName }));
	}

	/**
	 * Give the user a best guess at how long it will take to send the update
	 * data
	 * 
	 * @param stageInfo
	 *            tracking information for which stage we are on
	 * @param length
	 *            number of bytes
	 * @throws ServiceException
	 *             when a known failure of the transfer occurs
	 */
	private void stageEstimateWriteTime(StageTransitionalInfo stageInfo, int length) throws ServiceException
	{
		String stageName = getMessageText("InformationStageTimeEstimate");
		addInformation(stageName);

		boolean retry = false;
		do
		{
			try
			{
				retry = false;
				// The minute count is bytes divided by this constant, with a minimum of 1. For
				// example, 120000 bytes with a constant of 40000 gives 3, and 10000 bytes gives 0,
				// which is shown as 1.
				int timeConstant = getUpdateService().getCommunicationConstant(length);

				int numMinutes = 0;
				// A constant of zero throws ArithmeticException. That is not a ServiceException,
				// so it bypasses the retry and reaches the generic catch in executeInternal.
				numMinutes = length / timeConstant;

				if (numMinutes <= 0) numMinutes = 1;

				String uploadVerifyMessage = getMessageText("InformationStageTimeEstimateResult", new String[]
				{ Integer.toString(numMinutes) });
				addInformation(uploadVerifyMessage);

			} catch (ServiceException e)
			{
				retry = handleDisconnect(0, 0);
				if (!retry)
				{
					setStageException(stageInfo, stageName, e);
					throw e;
				}
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]
				{ stageName }));
			}
		} while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]
		{ stageName }));
	}

	/**
	 * Take the config file and write it to the device
	 * 
	 * @param pc
	 *            state of our progress updates to the UI
	 * @param stageInfo
	 *            tracking information for which stage we are on
	 * @throws ServiceException
	 *             when a known failure of the transfer occurs
	 */
	private void stageWriteFiles(IProgressContext pc, StageTransitionalInfo stageInfo) throws ServiceException
	{
		int pass = 0;
		IProgressContext overallProgress = pc.pushContext();
		/*
		 * The binary files are written from the last one to the first one.
		 */
		for (int index = m_NumberOfFiles - 1; index >= 0; index--)
		{

			// These calls give this pass the slice from pass/n to (pass+1)/n. With 4 files, the
			// third pass spans 0.5 to 0.75.
			overallProgress.setLimitAsFraction((double) pass / m_NumberOfFiles);
			overallProgress.setLimitAsFraction((double) (pass + 1) / m_NumberOfFiles);

			byte[] regionData = getData(index);

			int configRegionId = getRegionId(index);
			stageEstimateWriteTime(stageInfo, regionData.length);
			stageUpdateRegion(overallProgress, stageInfo, 0, configRegionId, regionData);
			pass++;
		}
	}

	/**
	 * Writes the RF Pairing information in the temporary Node Id and Home ID
	 * registers in the Zwave module. Both values are sent by the web as
	 * hexadecimal strings marked with the "0x" prefix.
	 * 
	 * @param pc
	 *            state of our progress updates to the UI
	 * @param stageInfo
	 *            tracking information for which stage we are on
	 * @throws ServiceException
	 *             if a problem occurs while writing the remote settings to the
	 *             extender.
	 */
	private void stageWriteRFRemoteSettings(final IProgressContext pc, final StageTransitionalInfo stageInfo)
			throws ServiceException
	{
		// Validate that the config.xml file read from the web has the
		// information we need.
		final Element rfRemoteSettings = mConfigXml.getRemoteSettings();
		// Without remote settings in the config XML, this stage is skipped and no stage
		// information is added.
		if (rfRemoteSettings != null)
		{
			final String stageName = getMessageText("InformationStageUpdateRegion") + " RF";

			addInformation(stageName);

			if (LOGGER.isDebugEnabled()) LOGGER.debug("Writing the RF pairing information in the extender.");

			// selectSingleNode returns null for a missing element. A settings block without
			// RFHOMEID or RFNODEID therefore fails with NullPointerException, which ends in the
			// generic catch of executeInternal.
			final String rfHomeID = rfRemoteSettings.selectSingleNode("RFHOMEID").getStringValue();
			final String rfNodeID = rfRemoteSettings.selectSingleNode("RFNODEID").getStringValue();

			int rfHomeIdValue = -1;
			byte rfNodeIdValue = -1;

			// Validate that the rfHomeId is marked as hexadecimal.
			if (!rfHomeID.startsWith("0x"))
			{
				LOGGER.error("Invalid RF Home Id format was sent by the web. The value [" + rfHomeID
						+ "] is not marked as hexadecimal.");

				final ServiceException e = new ServiceException("RF5100");

				setStageException(stageInfo, stageName, e);

				throw e;
			}

			// Extract the hexadecimal string.
			final String rfHomeIDHex = rfHomeID.substring(2);

			// Convert the string from base-16 to an integer.
			try
			{
				// parseInt accepts at most 7FFFFFFF here. A home ID of 0x80000000 or above fails
				// with RF5101 instead of wrapping to a negative value.
				rfHomeIdValue = Integer.parseInt(rfHomeIDHex, 16);
			} catch (NumberFormatException nfe)
			{
				LOGGER.error("Invalid RF Home Id format was sent by the web. Couldn't convert value [" + rfHomeIDHex
						+ "] to integer.", nfe);

				final ServiceException e = new ServiceException("RF5101");

				setStageException(stageInfo, stageName, e);

				throw e;
			}

			// Validate that the rfNodeId is marked as hexadecimal.
			if (!rfNodeID.startsWith("0x"))
			{
				LOGGER.error("Invalid RF Node Id format was sent by the web. The value [" + rfNodeID
						+ "[ is not marked as hexadecimal.");

				final ServiceException e = new ServiceException("RF5102");

				setStageException(stageInfo, stageName, e);

				throw e;
			}

			// Extract the hexadecimal string.
			final String rfNodeIDHex = rfNodeID.substring(2);

			// Convert the string from base-16 to a byte.
			try
			{
				rfNodeIdValue = ByteUtil.getByteFromHexString(rfNodeIDHex);
			} catch (NumberFormatException nfe)
			{
				LOGGER.error("Invalid RF Node Id format was sent by the web. Couldn't convert value [" + rfNodeIDHex
						+ "] to integer.", nfe);

				final ServiceException e = new ServiceException("RF5103");

				setStageException(stageInfo, stageName, e);

				throw e;
			}

			// Make sure an instance of the zwave service is present..
			if (m_ZwaveService == null)
			{
				LOGGER.error("Z-Wave service is not available in this unit.");

				final ServiceException e = new ServiceException("RF5105");

				setStageException(stageInfo, stageName, e);

				throw e;
			}

			// Try to store the values in the remote.
			try
			{
				m_ZwaveService.setTempHomeNodeIdCommand(rfHomeIdValue, rfNodeIdValue);
			} catch (ServiceException se)
			{
				LOGGER.error("Client and firmware: Error when trying to set the temporary Home Id and Node Id.", se);
				setStageException(stageInfo, stageName, se);
				throw se;
			}
		} else
		{
			if (LOGGER.isDebugEnabled()) LOGGER.debug("No information about RF pairing was sent by the web!");
		}

	}

	/**
	 * Verify that the write made it to the remote properly
	 * 
	 * @param pc
	 *            state of our progress updates to the UI
	 * @param stageInfo
	 *            tracking information for which stage we are on
	 * @throws ServiceException
	 *             when a known failure of the transfer occurs
	 */
	private boolean stageVerifyUpdate(IProgressContext pc, StageTransitionalInfo stageInfo) throws ServiceException
	{
		String stageName = getMessageText("InformationStageVerifyChecksum");
		addInformation(stageName);
		int pass = 0;
		boolean wasVerified = true;
		// Verification runs only when the config XML asks for it. Without a config XML the stage
		// reports success without reading anything back.
		if ((mConfigXml != null && mConfigXml.shouldVerify()))
		{
			IProgressContext overallProgress = pc.pushContext();
			for (int index = m_NumberOfFiles - 1; index >= 0; index--)
			{
				boolean retry = false;
				do
				{
					try
					{
						retry = false;
						overallProgress.setLimitAsFraction((double) (pass) / m_NumberOfFiles);
						overallProgress.setLimitAsFraction((double) (pass + 1) / m_NumberOfFiles);
						// Each attempt gets a fresh child context at 100%, so a retry restarts
						// this file's progress.
						IProgressContext currentProgressContext = overallProgress.pushContext();
						currentProgressContext.setLimitAsPercentage(100d);
						byte[] regionData = getData(index);
						int configRegionId = getRegionId(index);

						// verify the data read from the remote here...
						InvalidDataSection invalidDataSection = getUpdateService().verifyUpdate(currentProgressContext,
								regionData, configRegionId);
						if (invalidDataSection != null)
						{
							logInvalidDataSection(regionData, invalidDataSection);
							LOGGER.debug("About to perform repeat verify");
							invalidDataSection = getUpdateService().verifyUpdate(currentProgressContext, regionData,
									configRegionId);
							if (invalidDataSection != null)
							{
								logInvalidDataSection(regionData, invalidDataSection);
								wasVerified = false;
								// This is recorded but not thrown. The remaining files are still
								// verified, and the method returns false.
								setStageException(stageInfo, stageName, new ServiceException(MessageTranslator.getText(
										getCurrentSkin(), "InformationFailedAt") + ": " + invalidDataSection.getOffset()));
							}
						}
					} catch (ServiceException e)
					{
						retry = handleDisconnect(0, 0);
						if (!retry)
						{
							setStageException(stageInfo, stageName, e);
							throw e;
						}
						addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]
						{ stageName }));
					}
				} while (retry);
				pass++;
			}
		}
		// support not verifying when the config says so
		else
		{
			LOGGER.debug("Skipping verify step as instructed");
		}
		if (wasVerified) addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful",
				new String[]
				{ stageName }));
		return wasVerified;
	}

	/**
	 * Write the time to the device
	 * 
	 * @param stageInfo
	 *            tracking information for which stage we are on
	 * @throws ServiceException
	 *             when a known failure of the transfer occurs
	 */
	private void stageUpdateUnitTime(StageTransitionalInfo stageInfo) throws ServiceException
	{
		String stageName = getMessageText("InformationStageUpdateTime");
		addInformation(stageName);
		boolean retry = false;
		do
		{
			try
			{
				retry = false;
				// updateUnitTime swallows errors from the time service itself. Only the unplugged
				// check in getTimeService can trigger a retry here.
				updateUnitTime(m_unit, getCurrentComputerTime());
			} catch (ServiceException e)
			{
				retry = handleDisconnect(0, 0);
				if (!retry)
				{
					setStageException(stageInfo, stageName, e);
					throw e;
				}
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]
				{ stageName }));
			}
		} while (retry);
		addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]
		{ stageName }));
	}

	protected void executeInternal()
	{
		if (LOGGER.isDebugEnabled()) LOGGER.debug(">>> UPDATE process start:\n" + mConfigXml.toString());

		IProgressContext rootProgress = new ProgressContext();
		rootProgress.addProgressListener(new IProgressListener()
		{
			public void progressChanged(double progress)
			{
				// Progress arrives in percent and listeners receive a fraction; 45 becomes 0.45.
				m_listener.operationOnProgress(new OperationEvent(UpdateOperation.this, m_unit, UpdateOperation.this,
						progress / 100.0));
			}
		});

		IProgressContext progressContext = rootProgress.pushContext();
		LOGGER.info("Update Operation : unit " + m_unit);

		m_listener.operationStarted(new OperationEvent(this, m_unit, this));

		// 0 - 3% progress in the UI. Only the initialization of the services.
		progressContext.setLimitAsPercentage(3d);
		StageTransitionalInfo stageInfo = new StageTransitionalInfo();
		try
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Initializing all the services from the unit to the member variables. ");

			String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationInitializeServices");
			addInformation(stageName);
			setProgressInfo("GetRemoteServices");
			// updateService fills the service fields that every later stage uses, so it must run
			// before any stage.
			if (!updateService(m_unit, m_listener))
			{
				ServiceException noService = new ServiceException(MessageTranslator.getText(getCurrentSkin(),
						"ErrorMissingRequiredServices"));

				setStageException(stageInfo, stageName, noService);
				throw noService;
			}

			// 3 - 6% progress on the UI. Collect the version information.
			progressContext.setLimitAsPercentage(6d);
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Progress at 6%. Getting the versioning information. ");
			setProgressInfo("CollectVersionInfo");
			stageGetVersion(stageInfo);

			// 6 - 7% progress on the UI. Check the version information.
			progressContext.setLimitAsPercentage(7d);

			if (LOGGER.isDebugEnabled()) LOGGER.debug("Progress at 7%. Checking the versioning information. ");

			setProgressInfo("VerifyIntendedVersion");

			stageCheckFileVersion(stageInfo);

			// 7 - 8% progress on the UI. Ping the unit.
			progressContext.setLimitAsPercentage(8d);

			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Progress at 8%. The unit might be in sleep mode. Ping the device to wake it up. ");

			stagePingUnit(stageInfo);

			progressContext.setLimitAsPercentage(9d);

			if (LOGGER.isDebugEnabled()) LOGGER.debug("Progress at 9%. Getting the state variables. ");

			setProgressInfo("GetStateVariables");

			stageGetStateVariables(stageInfo);

			progressContext.setLimitAsPercentage(10d);

			if (LOGGER.isDebugEnabled())
				LOGGER
						.debug("Progress at 10%. Sleeping for 3 seconds as the member web site might not handle the request right away. ");

			// allow the member web site time to handle the request
			try
			{
				// An interrupt here is only printed and the update continues. The thread's
				// interrupt flag is not set again.
				Thread.sleep(3000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// 10-12% This is the time when we need to upload the data of the
			// unit
			// to the web site.

			if ((mConfigXml != null && !mConfigXml.shouldGetZapsOnly()))
			{
				if (LOGGER.isDebugEnabled()) LOGGER.debug("The main operation");
				if (LOGGER.isDebugEnabled()) LOGGER.debug("Progress at 10%. Uploading unit data to web.");

				setProgressInfo("UploadRemoteDataToWeb");

				// The main update passes false, so addRFConfigurationData adds nothing.
				stageUploadUnitDataToWeb(progressContext, stageInfo, !IS_CONNECTIVITY_CHECK);

				progressContext.setLimitAsPercentage(12d);

				if (LOGGER.isDebugEnabled()) LOGGER.debug("Progress at 12%. InformationUploadingConfig.");

				setProgressInfo("WriteRFSettings");

				stageWriteRFRemoteSettings(progressContext, stageInfo);

				// 12 - 80% this is the time to program the remote.
				addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationUploadingConfig"));

				setProgressInfo("InitiateChannel");

				stageInitiateTCPChannel(stageInfo);

				progressContext.setLimitAsPercentage(80d);

				if (LOGGER.isDebugEnabled()) LOGGER
						.debug("Progress at 80%. Handling the config files. Writing the config files to the remote.");

				setProgressInfo("UpdateRemote");

				stageWriteFiles(progressContext, stageInfo);

				// 80 - 90% Verify the written data
				progressContext.setLimitAsPercentage(90d);

				if (LOGGER.isDebugEnabled()) LOGGER
						.debug("Progress at 90%. Handling the config files. Verifying the written data.");

				setProgressInfo("VerifyUpdate");
				boolean wasVerified = stageVerifyUpdate(progressContext, stageInfo);

				// 90 - 95% Success
				progressContext.setLimitAsPercentage(95d);
				// When verification fails, the channel close, reset, state restore and time update
				// are skipped. The finally block still closes the channel if readRegions opened
				// it.
				if (wasVerified)
				{
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("Progress at 95%. Data was verified. Data is correct. Finishing... ");

					// When initializedTcp is set, the finally block closes the channel again after
					// this.
					stageCloseTCPChannel(stageInfo, stageInfo.totalSize, true);

					// on platforms where a hard reset is needed, do it now...
					if (getUpdateService().isRequiredHardReset())
					{
						stageResetRemote(stageInfo, stageInfo.totalSize, true);
					}
					setProgressInfo("UpdateStateVariables");
					stageUpdateStateVariables(stageInfo);

					setProgressInfo("UpdateTime");
					stageUpdateUnitTime(stageInfo);

					progressContext.setProgressAsPercentage(100d);
				}

			} else
			{
				// 10-12% This is the time when we need to upload the data of
				// the unit to the web site.

				if (LOGGER.isDebugEnabled()) LOGGER.debug("Connectivity check only.");
				if (LOGGER.isDebugEnabled()) LOGGER.debug("Progress at 10%. Uploading unit data to web.");

				setProgressInfo("UploadRemoteDataToWeb");

				stageUploadUnitDataToWeb(progressContext, stageInfo, IS_CONNECTIVITY_CHECK);

				// 12 - 95% Success - trying to not have gaps in the progress
				// update
				progressContext.setLimitAsPercentage(95d);

				progressContext.setProgressAsPercentage(100d);

			}

		} catch (ServiceException e)
		{

			// Neither catch rethrows. The finally block reports the error, posts completion and
			// always sends operationIdle.
			LOGGER.error(getProgressInfo(), e);
			setStageException(stageInfo, getProgressInfo(), e);
		} catch (Exception e)
		{
			LOGGER.error(getProgressInfo(), e);

			// Other exceptions, such as NullPointerException or ArithmeticException from the
			// stages above, are wrapped so the summary always holds a ServiceException.
			setStageException(stageInfo, getProgressInfo(), new ServiceException(e));
		}

		// 98% Cleaning operation for all the operations above
		finally
		{
			progressContext.setLimitAsPercentage(98d);
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Progress at 98%. Cleaninig up operations.");

			try
			{
				// A failure to close is recorded but does not stop the completion post or
				// operationIdle.
				if (stageInfo.initializedTcp)
				{
					stageCloseTCPChannel(stageInfo, stageInfo.totalSize, true);
				}
			} catch (ServiceException e)
			{
				setStageException(stageInfo, MessageTranslator.getText(getCurrentSkin(), "InformationStageCloseTCPChannel"),
						e);
			}
			if (stageInfo.hasError) addError(MessageTranslator.getText(getCurrentSkin(), "ErrorOperationError",
					new String[]
					{ stageInfo.errorStage, stageInfo.exceptionOccured.getMessage() }));
			String errorMessage = "";
			if (stageInfo.exceptionOccured != null) errorMessage = stageInfo.exceptionOccured.getMessage();
			// updating the status of the transfer to the website.

			// 100% Final progress
			progressContext.setLimitAsPercentage(100d);

			// The completion post is skipped for background operations and after the server
			// refused the data in the upload stage.
			if ((m_unit != null) && (!isBackgoundOperation()) && !stageInfo.hasServerError)
			{
				if (LOGGER.isDebugEnabled())
					LOGGER
							.debug("Progress at 100%. Uploading to the website about the results for the legacy mode.");
				IUploadUpdateXMLService uploadService = getUploadUpdateXMLService();

				if (uploadService == null)
				{
					// do nothing
				} else
				{
					Element postOptions = null;
					String target = m_WebHostService.getUpdateCompleteUrl();

					if (mConfigXml != null) postOptions = mConfigXml.getCompletePostOptions();

					try
					{
						// The first argument is the success flag: true only if no stage recorded
						// an error.
						Map parameters = uploadService.getStatusTransferMap(!stageInfo.hasError, errorMessage, true);
						uploadService.uploadDataToWebsite(getCurrentSkin(), getUserAgent(), parameters, target,
								postOptions, "COMPLETEPOSTOPTIONS");

					} catch (ServiceException e)
					{
						LOGGER.error("Error trying to upload data to website " + target, e);
					}
				}
			}

			progressContext.setProgressAsPercentage(100d);
			addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFinished"));
			m_listener.operationIdle(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(),
					"InformationFinishedUpdate")));
		}
	}

	private void logInvalidDataSection(byte[] regionData, InvalidDataSection invalidDataSection)
	{
		int offset = invalidDataSection.getOffset();
		byte[] data = invalidDataSection.getData();
		LOGGER.error(MessageTranslator.getText(getCurrentSkin(), "InformationFailedAt") + ": "
				+ Integer.toString(offset));
		// This logs the expected bytes at the failing offset, the same length as the bytes read
		// back, so the two can be compared.
		LOGGER.error(ByteUtil.getHexStringFromByteArray(regionData, invalidDataSection.getOffset(), data.length));
		// A section whose bytes are all 255 is logged as "Blank" instead of as hex.
		if (ByteUtil.isMemoryFilled(data, 255))
		{
			LOGGER.error("Blank");
		} else
		{
			LOGGER.error(ByteUtil.getHexStringFromBytes(data));
		}
	}

	/**
	 * To write Unit Data to a web access
	 * 
	 * @param unit
	 *            : The unit
	 * @param data
	 *            : element data to be written
	 * @throws ServiceException
	 *             if any error occurs
	 */
	private Element sendUnitDataToServer(Unit unit, Element data, String defaultTarget) throws ServiceException
	{
		Element toReturn = null;

		if (getUploadUpdateXMLService() != null)
		{
			String target = defaultTarget;
			Element postOptions = null;
			if (mConfigXml != null) postOptions = mConfigXml.getPostOptions();
			Map parameters = getUploadUpdateXMLService().getStatusTransferMap(DomUtil.getXml(data));
			toReturn = getUploadUpdateXMLService().uploadDataToWebsite(getCurrentSkin(), getUserAgent(), parameters,
					target, postOptions, "POSTOPTIONS");
		}

		return toReturn;
	}

	/**
	 * Collects all the information of unit data required to be uploaded to the
	 * Harmony web server
	 * 
	 * @param context
	 *            The progressContext to handle the progress bar of the whole
	 *            operation.
	 * @param data
	 *            The element to collect unit data information upon
	 * @param unit
	 *            The target unit to collect data from
	 * @param versionHelper
	 *            The version information of this unit.
	 * @return true if a channel was opened, false otherwise
	 * @throws ServiceException
	 *             when the collection of members for the DOM fails
	 */
	private boolean updateXMLForUnitData(IProgressContext context, Element data, Unit unit,
			VersionHelper versionHelper, StateVariables stateVariables, final boolean isConnectivityCheck)
			throws ServiceException
	{
		// This returns whether readRegions opened the TCP channel, which the caller must then
		// close.
		IProgressContext childProgress = context.pushContext();
		childProgress.setLimitAsPercentage(10); // 0-10%
		addDataEnumeration(unit, data);

		childProgress.setLimitAsPercentage(20); // 10-20%
		addEventEnumeration(unit, data);

		childProgress.setLimitAsPercentage(30); // 20-30%
		Element pVersion = addVersionInformation(data, versionHelper);

		childProgress.setLimitAsPercentage(50); // 30-50%
		addRegionInformation(versionHelper, pVersion);

		childProgress.setLimitAsPercentage(60); // 50-60%
		addRFConfigurationData(unit, data, isConnectivityCheck);

		childProgress.setLimitAsPercentage(70); // 60-70%
		addStateInformation(unit, data, stateVariables);

		childProgress.setLimitAsPercentage(100); // 70-100%
		return readRegions(childProgress, pVersion);
	}
	
	/**
	 * Reads the RF configuration data from the device and copies it into the
	 * data element. Only done for a connectivity check.
	 * 
	 * @throws ServiceException If there is any problem
	 * with the service.
	 */
	private void addRFConfigurationData(Unit unit, Element data, final boolean isConnectivityCheck) throws ServiceException
	{
		// Only add the information if this is a connectivity check.
		if(isConnectivityCheck)
		{
			final IUpdateService updateService = getUpdateService();
			
			final String configurationData = updateService.readRFConfigurationData(unit);
			
			if(LOGGER.isDebugEnabled())
				LOGGER.debug(configurationData);
			
			// This is a reference comparison with the constant. Only that same String object
			// counts as not implemented; any other string is parsed as XML.
			if(configurationData != IUpdateService.METHOD_NOT_IMPLEMENTED)
			{
				final Element configurationDataRoot = DomUtil.loadXmlDocumentFromString(configurationData);
				
				if(configurationDataRoot != null)
				{
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("Copying the full configuration into the connectivity check data.");
					
					DomUtil.copyRootAndFullXml(data, configurationDataRoot);
					
					if(LOGGER.isDebugEnabled())
						LOGGER.debug(DomUtil.getXml(data));
				}
				else
				{
					LOGGER.warn("WARNING: The configuration read from the remote is not a valid xml file!!!");
				}
			}	
		}
	}

	/**
	 * Update the operation's time
	 * 
	 * @param i_Unit
	 * @throws ServiceException
	 */
	private void updateUnitTime(Unit i_Unit, Calendar calendar) throws ServiceException
	{
		if (getTimeService() == null)
		{
			LOGGER.info("Could not get time service from unit!!");
		} else
		{
			try
			{
				getTimeService().updateTime(calendar);
			} catch (ServiceException e)
			{
				e.printStackTrace();
			}
		}
	}

	private Calendar getCurrentComputerTime()
	{
		// Milliseconds are zeroed so the time written to the unit is in whole seconds.
		final Calendar calendar = Calendar.getInstance();

		/*
		 * Fill the ms field with zero.
		 */
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * Append the event related information into the <code>data</code> element
	 * 
	 * @param i_Data
	 * @throws ServiceException
	 */
	private void addEventEnumeration(Unit i_Unit, Element i_Data) throws ServiceException
	{
		IArchitectureService architectureService = getArchitectureService();
		if (architectureService != null)
		{
			Iterator eventIterator = architectureService.getEventIterator();
			if (eventIterator != null)
			{
				// This is TRUE whenever the service gives an iterator, even one with no events.
				// Without the architecture service nothing is written.
				DomUtil.appendXmlValue(i_Data, "EVENT_LOGGING_ENABLED", "TRUE");

				Element pList = DomUtil.appendXmlChild(i_Data, "EVENTS");
				while (eventIterator.hasNext())
				{
					UnitEvent unitEvent = (UnitEvent) eventIterator.next();

					// Empty events are skipped. Raw events write themselves straight into EVENTS,
					// and the others get their own EVENT child.
					if (!unitEvent.isEmpty())
					{
						if (unitEvent.isRawEvent())
						{
							unitEvent.toXml(pList);
						} else
						{
							unitEvent.toXml(DomUtil.appendXmlChild(pList, "EVENT"));
						}
						if (LOGGER.isDebugEnabled()) LOGGER.debug(unitEvent.toString());
					}
				}
			} else
			{
				DomUtil.appendXmlValue(i_Data, "EVENT_LOGGING_ENABLED", "FALSE");
			}
		}
	}

	/**
	 * Appends data value infomation into the element DATAVALUES
	 * 
	 * @param i_Data
	 * @throws ServiceException
	 */
	private void addDataEnumeration(Unit i_Unit, Element i_Data) throws ServiceException
	{
		// DATAVALUES is always appended, even when the architecture service is missing and it
		// stays empty.
		Element pList = DomUtil.appendXmlChild(i_Data, "DATAVALUES");
		IArchitectureService architectureService = getArchitectureService();
		if (architectureService == null) return;
		Iterator dataIterator = architectureService.getDataIterator();
		if (dataIterator != null)
		{
			while (dataIterator.hasNext())
			{
				UnitData unitData = (UnitData) dataIterator.next();

				// A null entry ends the enumeration, and entries after it are not written.
				if (unitData == null) return;

				Element pItem = DomUtil.appendXmlChild(pList, "DATAVALUE");
				DomUtil.setXmlValue(pItem, "TYPE", Integer.toString(unitData.getType()));
				// VALUE holds the item's index.
				DomUtil.setXmlValue(pItem, "VALUE", Integer.toString(unitData.getIndex()));
				// Text : A textual representationof this event
				DomUtil.setXmlValue(pItem, "TEXT", unitData.getText());

				if (LOGGER.isDebugEnabled()) LOGGER.debug("AddEventEnum: " + "(TYPE) " + unitData.getType() + " "
						+ "(VALUE) " + unitData.getIndex() + " " + "(TEXT) " + unitData.getText());
			}
		}
	}

	/**
	 * Adds the version information string into the element VERSIONINFORMATION
	 * 
	 * @param versionHelper
	 *            the base version
	 * @return the VERSION element
	 */
	private Element addVersionInformation(Element data, VersionHelper versionHelper)
	{
		Element pVersionInfo = DomUtil.appendXmlChild(data, "VERSIONINFORMATION");
		Element pVersion = DomUtil.appendXmlChild(pVersionInfo, "VERSION");
		versionHelper.addToXml(pVersion);
		return pVersion;
	}

	/**
	 * Gathers component version data and appends xml structured data to data
	 * element
	 * 
	 * @param i_Data
	 * @throws ServiceException
	 */
	private void addRegionInformation(VersionHelper versionHelper, Element i_Data) throws ServiceException
	{
		Map regionMap = versionHelper.getRegionVersionMap();

		// If there is no region information on the header, go read it from the
		// remote.
		if (regionMap == null) regionMap = getRegionVersions();

		if ((regionMap != null) && (regionMap.size() > 0))
		{
			Element firmwareTag = DomUtil.appendXmlChild(i_Data, "FIRMWARE");
			Integer regionId = null;
			for (Iterator it = regionMap.keySet().iterator(); it.hasNext();)
			{
				regionId = (Integer) it.next();
				Element regionTag = DomUtil.appendXmlChild(firmwareTag, "REGION");
				DomUtil.addElementAttribute(regionTag, "ID", regionId.toString());
				DomUtil.setText(regionTag, (String) regionMap.get(regionId));
			}
		}
	}

	/**
	 * This method appends the state information to the data element
	 * 
	 * @param unit
	 * @param data
	 * @param stateVariables
	 */
	private void addStateInformation(Unit unit, Element data, StateVariables stateVariables)
	{
		// State values are added only when the variables say they must be uploaded.
		if ((stateVariables != null) && stateVariables.isRequiredUpload())
		{
			Element allStatesXML = DomUtil.appendXmlChild(data, "STATEVALUES");
			Iterator it = stateVariables.iterator();
			while (it.hasNext())
			{
				StateVariable state = (StateVariable) it.next();

				Element stateXML = DomUtil.appendXmlChild(allStatesXML, "STATE");

				DomUtil.setXmlValue(stateXML, "NAME", state.getName());
				DomUtil.setXmlValue(stateXML, "VALUE", Integer.toString(state.getValue()));
			}

		}

	}

	/**
	 * This method reads the regions in the harmony config file and appends to
	 * XML data to be uplaoded to the Harmony server.
	 * 
	 * @param progressContext
	 * @param postData
	 * @throws ServiceException
	 */
	private boolean readRegions(IProgressContext progressContext, Element postData) throws ServiceException
	{
		byte[] regionData;
		boolean initializeTcp = false;

		if (mConfigXml != null)
		{
			IUpdateService updateProxy = getUpdateService();
			if (updateProxy == null)
			{
				// Defensive check, however we should not enter here as this
				// should be trapped way before we get here
				String message = MessageTranslator.getText(getCurrentSkin(), "ErrorDeviceNotImplementUpgradeService");
				LOGGER.info(message);
				m_listener.operationError(new OperationEvent(this, m_unit, this, message));
				return initializeTcp;
			}

			List regionNumbers = mConfigXml.getReadRegions();

			// TODO: add Regions element only if regions are read
			Element regions = DomUtil.appendXmlChild(postData, "REGIONS");

			if (regionNumbers.size() > 0)
			{
				// The channel is opened only when at least one region is to be read. The return
				// value tells the caller to close it.
				updateProxy.initiateUpdateTCPChannel();
				initializeTcp = true;

				String regionNumber;

				for (int index = 0; index < regionNumbers.size(); index++)
				{
					regionNumber = (String) regionNumbers.get(index);
					regionData = null;
					try
					{
						// A region that fails to read, or that has a non-numeric number, is left
						// out of REGIONS and the loop continues.
						regionData = updateProxy.readRegion(progressContext, Integer.valueOf(regionNumber));
					} catch (NumberFormatException e)
					{
						// it is already checked. So this should not happen
					} catch (ServiceException e)
					{
						// TODO: Ideally, this execption should be handle better
						LOGGER.error("problem reading region " + regionNumber + "!!!");
					}
					if (regionData != null)
					{
						Element region = DomUtil.appendXmlChild(regions, "REGION");

						DomUtil.appendXmlValue(region, "NamE", regionNumber);
						DomUtil.appendXmlValue(region, "VALUE", ByteUtil.getHexStringFromByteArray(
								regionData, 0, regionData.length));
					}
				}
			}
		} else
		{
			LOGGER.info("Can't get config xml from Harmony Config file!!!");
		}
		return initializeTcp;
	}

	/**
	 * Find all the required services to perform an update on this unit
	 * 
	 * @param unit
	 *            the operated on unit
	 * @param listener
	 *            used to feed updates to the UI
	 * @return whether or not the initialization succeeded
	 */
	protected boolean updateService(Unit unit, IOperationListener listener)
	{
		if (listener != null)
			listener.operationOnSetInstruction(new OperationEvent(this, unit, this, MessageTranslator.getText(
					getCurrentSkin(), "InstructionCommunicating")));

		// The update, diagnostic and system services are required. Missing any one of them sends
		// operationError and operationIdle here and returns false, and executeInternal then
		// records ErrorMissingRequiredServices and sends operationIdle again.
		IUpdateService upgradeProxy = (IUpdateService) unit.getService(IUpdateService.class);
		if (upgradeProxy == null)
		{
			// Defensive check, however we should not enter here as this should
			// be trapped way before we get here
			LOGGER.info("Could not get upgrade service from unit!!");
			if (listener != null)
			{
				listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(
						getCurrentSkin(), "ErrorDeviceNotImplementUpgradeService")));
				listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
						"InformationFinishedUpgrade")));
			}
			return false;
		}
		IDiagnosticService diagnosticService = (IDiagnosticService) unit.getService(IDiagnosticService.class);
		if (diagnosticService == null)
		{
			LOGGER.info("Device has not implemented the Diagnostic Service - operation aborted");
			if (listener != null)
			{
				listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(
						getCurrentSkin(), "ErrorDeviceNotImplementDiagnosticsService")));
				listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
						"InformationFinishedUpgrade")));
			}
			return false;
		}

		ISystemService systemService = (ISystemService) unit.getService(ISystemService.class);
		if (systemService == null)
		{
			LOGGER.info("Device has not implemented the system Service - operation aborted");
			if (listener != null)
			{
				listener.operationError(new OperationEvent(this, unit, this, MessageTranslator.getText(
						getCurrentSkin(), "ErrorMissingRequiredServices")));
				listener.operationIdle(new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(),
						"InformationFinishedUpgrade")));
			}
			return false;
		}

		// Get an instance of the ZWave service
		m_ZwaveService = (IZwaveSerialService) unit.getService(IZwaveSerialService.class);

		// The fields are assigned only after all three required services are found, so a failed
		// call leaves earlier values in place.
		m_UpdateService = upgradeProxy;
		m_DiagnosticService = diagnosticService;
		m_SystemService = systemService;
		// optional services to write state variables
		IStateVariableService stateVariableService = (IStateVariableService) unit.getService(IStateVariableService.class);
		m_StateVariableService = stateVariableService;

		// optional service to log events
		IArchitectureService architectureService = (IArchitectureService) unit.getService(IArchitectureService.class);
		m_ArchitectureService = architectureService;

		ITimeService timeService = (ITimeService) unit.getService(ITimeService.class);
		m_TimeService = timeService;

		IUploadUpdateXMLService uploadUpdateXMLService = (IUploadUpdateXMLService) unit
				.getService(IUploadUpdateXMLService.class);
		// The upload service receives the XML information before it is stored for use by the
		// stages.
		if (uploadUpdateXMLService != null) uploadUpdateXMLService.setXMLInformation(getXMLInformation());
		m_UploadUpdateXMLService = uploadUpdateXMLService;

		return true;
	}

	private IStateVariableService getStateVariableService() throws ServiceException
	{
		// Every access first checks that the device is still plugged in. A ServiceException from
		// that check sends the calling stage into its handleDisconnect retry.
		checkIfDeviceUnplugged();
		return m_StateVariableService;
	}

	private ITimeService getTimeService() throws ServiceException
	{
		checkIfDeviceUnplugged();
		return m_TimeService;
	}

	private IArchitectureService getArchitectureService() throws ServiceException
	{
		checkIfDeviceUnplugged();
		return m_ArchitectureService;
	}
}

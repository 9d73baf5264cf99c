package com.garnelix.harmony.common.operation;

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
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class defines the class that actually performs
 * the upgrade operation/.  It retrieves the actual data
 * and pushes it to the remote.
 */
public class UpdateOperation extends AbstractUpdateOperation
{
   /** The logger */

   private static final Logger LOGGER = Logger.getLogger(UpdateOperation.class);

   /**
    * Exactly one of m_ezHex and m_ConfigFile is set, depending on the constructor. getRegionId,
    * getData and deleteFile pick their branch by testing m_ezHex.
    */
   private EZHex m_ezHex = null;
   /** Gets the whole file **/
   private HarmonyConfigFile m_ConfigFile = null;
   private HarmonyConfigXml mConfigXml = null;

   /** Number of files. */
   private int m_NumberOfFiles = 0;

   /** The update service. */
   private IUpdateService  m_UpdateService;

   /** Diagnostic service */
   private IDiagnosticService m_DiagnosticService;

   /** System service */
   private ISystemService m_SystemService;

   /** StateVariable Service */
   private IStateVariableService m_StateVariableService;
   
   /** Architecture Service */
   private IArchitectureService m_ArchitectureService;

   /** Time Service */
   private ITimeService m_TimeService;
   
   /** Upload Upload XML Service */
   private IUploadUpdateXMLService m_UploadUpdateXMLService;

/**
    * This constructor creates the operation
    * @param i_ClientSoftwareVersion  the pc software version.
    * @param i_ClientSoftwareType - the software type.
    * @param i_UserAgent
    * @param i_Skin               the skin to use.
    * @param ezHex          the hex data file to upgrade.
    */
   public UpdateOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent,
                          Skin i_Skin, EZHex ezHex)
   {
      super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
      this.m_ezHex = ezHex;
      // A lone hex file is always index 0 in the write and verify loops.
      this.m_NumberOfFiles = 1;

      // The constructor dereferences ezHex, so a null argument throws NullPointerException here.
      this.mConfigXml = m_ezHex.getConfigXml();
   }

   public UpdateOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent,
                          Skin i_Skin, HarmonyConfigFile file)
   {
      super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
      this.m_ConfigFile = file;
      this.mConfigXml = m_ConfigFile.getConfigXml();
      // This count bounds the index passed to getData and getRegionId.
      this.m_NumberOfFiles = m_ConfigFile.getEzHexFileNames().size();
   }

   /**
    * Method getOperationType
    * Inherited from Operation.
    * This operation is upgrade.
    * @return Operationtype for this class.
    */
   public OperationType getOperationType()
   {
      return OperationType.UPDATE;
   }

   /**
    *
    * @param index
    * @return
    */
   private int getRegionId(int index)
   {
      if (m_ezHex != null)
      {
         // The single hex file path ignores index and always targets region 4.
         return 4;
      }
      else
      {
         List files = m_ConfigFile.getEzHexFileNames();
         String fileName = (String) files.get(index);
         // In a config file, the region comes from the hex file name, so the name order and the
         // index must match getData.
         return HarmonyConfigFile.getRegionNumber(fileName);

      }
   }

   /**
    *
    * @param index
    * @return
    * @throws ServiceException
    */
   private byte[] getData(int index) throws ServiceException
   {
      if (m_ezHex != null)
      {
         return m_ezHex.getBinaryData();
      }
      else
      {
         List files = m_ConfigFile.getEzHexFileNames();
         String fileName = (String) files.get(index);
         try
         {
            return m_ConfigFile.getBytes(fileName);
         }
         catch (IOException e)
         {
            // The IOException is rethrown as a ServiceException that names the entry and its
            // container, so callers handle it through their ServiceException paths.
            throw new ServiceException("Invalid data of " + fileName + " in file " + m_ConfigFile.getName() + " : " + e.getMessage());
         }
      }
   }

   /**
    *
    */
   public void deleteFile()
   {
      if (m_ezHex != null)
      {
         m_ezHex.delete();
      }
      else if (m_ConfigFile != null)
      {
         m_ConfigFile.delete();
      }
   }


   /**
    * Stage Check File Version - checks its more recent/compatible etc..
    *
    * @param stageInfo
    * @throws ServiceException
    */
   private void stageCheckFileVersion(StageTransitionalInfo stageInfo)
         throws ServiceException
   {
      String stageName = getMessageText("InformationStageCheckVersionInformation");
      addInformation(stageName);

      Element version = null;
      if (mConfigXml != null)
      {
         // Falls back to the second intended-version element when the first is absent. Without a
         // config xml, version stays null and is passed to matchVersion as is.
         version = mConfigXml.getIntendedVersion();
         if (version == null)
         {
            version = mConfigXml.getIntendedVersion2();
         }
      }

      // versionHelper is dereferenced here. executeInternal runs stageGetVersion before this
      // stage.
      boolean modelOk = stageInfo.versionHelper.matchVersion(getClientSoftwareVersion(), version);
      if (!modelOk)
      {
         // The message key is built from the operation type name, giving one text per operation
         // type.
         ServiceException e = new ServiceException(MessageTranslator.getText(getCurrentSkin(), "MessageNoIntended" + getOperationType().getName()));
         setStageException(stageInfo, stageName, e);
         throw e;
      }

      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
   }

   /**
    * Stage Ping unit.   - pings the unit for existence.
    *
    * @param stageInfo
    * @throws ServiceException
    */
   private void stagePingUnit(StageTransitionalInfo stageInfo)
         throws ServiceException
   {
      String stageName = getMessageText("InformationStagePingUnit");
      addInformation(stageName);

      boolean retry = false;

      do
      {
         try
         {
            retry = false;
            getDiagnosticService().pingUDP(1);
         }
         catch (ServiceException e)
         {
            // handleDisconnect(0, 0) decides whether to run the stage again. On false, the
            // exception is recorded for this stage and rethrown.
            retry = handleDisconnect(0, 0);
            if (!retry)
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
         }
      }
      while (retry);
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
   }

   /**
    * Stage get remote state variables.
    *
    * @param stageInfo
    * @throws ServiceException
    */
   public void stageGetStateVariables(StageTransitionalInfo stageInfo)
         throws ServiceException
   {
      String stageName = getMessageText("InformationStageGetStateVariables");
      addInformation(stageName);

      boolean retry = false;

      do
      {
         try
         {
            retry = false;

            // The state variable service is optional. Without it, oldStateVariables is left as it
            // was.
            if (getStateVariableService() != null)
            {
               stageInfo.oldStateVariables = getStateVariableService().getStateVariables();
            }
         }
         catch (ServiceException e)
         {
            retry = handleDisconnect(0, 0);
            if (!retry)
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
         }
      }
      while (retry);
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
   }

   /**
    * Stage update state variables of remote.
    *
    * @param stageInfo     This is the input for this stage.
    * @throws ServiceException
    */
   public void stageUpdateStateVariables(StageTransitionalInfo stageInfo)
         throws ServiceException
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
               // This writes back the values read in stageGetStateVariables, so that stage must
               // have run first.
               getStateVariableService().updateStateVariables(stageInfo.oldStateVariables);
            }
         }
         catch (ServiceException e)
         {
            retry = handleDisconnect(0, 0);
            if (!retry)
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
         }
      }
      while (retry);
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
   }

   /**
    * Stage upload unit data back to the web.
    *
    * @param pc
    * @param stageInfo
    * @throws ServiceException
    */
   private void stageUploadUnitDataToWeb(IProgressContext pc, StageTransitionalInfo stageInfo)
         throws ServiceException
   {
      String stageName = getMessageText("InformationStageUploadToWeb");
      addInformation(stageName);

      boolean retry = false;

      do
      {
         try
         {
            retry = false;
            Element data = DomUtil.newXmlDocument("EASYZAPPERDATA");
            String stageInit = getMessageText("InformationInit");
            addInformation(stageInit);
            // Records whether readRegions opened the update TCP channel. The finally block of
            // executeInternal closes the channel on that flag, so it must be set before the server
            // post can throw.
            stageInfo.initializedTcp = updateXMLForUnitData(pc, data, m_unit,
                  stageInfo.versionHelper, stageInfo.oldStateVariables);
            // Background operations build the XML but never post it to the server.
            if (!isBackgoundOperation())
            {
               Element results = sendUnitDataToServer(m_unit, data, "EasyZapper/New/ProcUpdate/Receive_Zaps.asp");
               // Only a RESULT of exactly "Success" counts. A null reply, which
               // sendUnitDataToServer returns when there is no upload service, also aborts.
               if ((results == null) || !"Success".equals(DomUtil.getXmlValue(results, "RESULT", "")))
               {
                  throw new ServiceException("Service Abort");
               }
            }
         }
         catch (ServiceException e)
         {
            String errorMessage = e.getMessage();

            // Both server messages are matched on their exact text and are rethrown without a
            // retry. Setting hasServerError stops executeInternal from posting the completion
            // status to the server.
            if ("Service Failed".equals(errorMessage))
            {
               //flag that service failed, so we don't notify service failure to the server
               stageInfo.hasServerError = true;
               addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
               addError(MessageTranslator.getText(getCurrentSkin(), "ErrorAborted"));
               throw e;
            }
            else if ("Service Abort".equals(errorMessage))
            {
               //flag that service abort, so we don't notify failure to the server
               stageInfo.hasServerError = true;
               addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationErrorSending"));
               addError(MessageTranslator.getText(getCurrentSkin(), "ErrorAborted"));
               throw e;
            }
            // Any other ServiceException gets the usual treatment: handleDisconnect(0, 0) decides
            // whether the whole stage body runs again.
            retry = handleDisconnect(0, 0);
            if (!retry)
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
         }
      }
      while (retry);
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
   }

   /**
    * Stage estimate write time. - writes the estimated update amount.
    *
    * @param stageInfo
    * @param filesize     the filesize.
    * @throws ServiceException
    */
   private void stageEstimateWriteTime(StageTransitionalInfo stageInfo, int filesize)
         throws ServiceException
   {
      String stageName = getMessageText("InformationStageTimeEstimate");
      addInformation(stageName);

      boolean retry = false;

      do
      {
         try
         {
            retry = false;
            int timeConstant = getUpdateService().getCommunicationConstant(filesize);

            int numMinutes = 0;
            // Integer division that rounds down. For example, 90000 bytes with a constant of 40000
            // gives 2 minutes, and anything under one constant gives 0, which is raised to 1. A
            // zero constant throws ArithmeticException, which is not a ServiceException, so it
            // skips the retry and reaches the generic catch in executeInternal.
            numMinutes = filesize / timeConstant;

            if (numMinutes <= 0)
            { numMinutes = 1; }

            String uploadVerifyMessage = getMessageText("InformationStageTimeEstimateResult",
                  new String[]{Integer.toString(numMinutes)});
            addInformation(uploadVerifyMessage);
         }
         catch (ServiceException e)
         {
            retry = handleDisconnect(0, 0);
            if (!retry)
            {
               setStageException(stageInfo, stageName, e);
               throw e;
            }
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
         }
      }
      while (retry);
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
   }

   /**
    * Stage write all of the files.
    *
    * @param pc    The progresscontext to allow
    *              progress updating using.
    * @param stageInfo
    * @throws ServiceException
    */
   private void stageWriteFiles(IProgressContext pc, StageTransitionalInfo stageInfo)
         throws ServiceException
   {
      int pass = 0;
      IProgressContext overallProgress = pc.pushContext();

      // files are written from the last one to the first one.
      for (int index = m_NumberOfFiles - 1; index >= 0; index--)
      {
         // Each file gets an equal share of this context, moved to where the pass starts and then
         // capped where it ends; with 3 files, pass 1 runs from 1/3 to 2/3.
         overallProgress.setLimitAsFraction((pass + 0.0) / m_NumberOfFiles);
         overallProgress.setLimitAsFraction((pass + 1.0) / m_NumberOfFiles);

         byte[] regionData = getData(index);
         int configRegionId = getRegionId(index);
         // The estimate is made per file from that file's byte count.
         stageEstimateWriteTime(stageInfo, regionData.length);
         stageUpdateRegion(pc, stageInfo, 0, configRegionId, regionData);
         pass++;
      }
   }

   /**
    * Stage verify update - verifies that the update
    * was written properly by checking all the contents.
    *
    * @param pc    The progresscontext to allow
    *              progress updating using.
    * @param stageInfo     The stageinfo.
    * @return  true if verifed, false if not.
    * @throws ServiceException
    */
   private boolean stageVerifyUpdate(IProgressContext pc, StageTransitionalInfo stageInfo)
         throws ServiceException
   {
      String stageName = getMessageText("InformationStageVerifyChecksum");
      addInformation(stageName);

      int pass = 0;
      boolean wasVerified = true;

      // When there is no config xml or it turns verification off, wasVerified stays true, so a
      // skipped verify counts as a success for the caller.
      if ((mConfigXml != null) && mConfigXml.shouldVerify())
      {
         IProgressContext overallProgress = pc.pushContext();
         for (int index = m_NumberOfFiles - 1; index >= 0; index--)
         {
            boolean retry = false;
            do
            {
               // A ServiceException retries the whole file: the progress slice and the child
               // context are set up again and both verify passes run again.
               try
               {
                  retry = false;

                  overallProgress.setLimitAsFraction((pass + 0.0) / m_NumberOfFiles);
                  overallProgress.setLimitAsFraction((pass + 1.0) / m_NumberOfFiles);

                  IProgressContext currentProgressContext = overallProgress.pushContext();
                  // The verify call of each file is given the whole of its slice.
                  currentProgressContext.setLimitAsPercentage(100);
                  byte[] regionData = getData(index);
                  int configRegionId = getRegionId(index);

                  //first pass verify
                  InvalidDataSection invalidDataSection = getUpdateService().verifyUpdate(currentProgressContext, regionData, configRegionId);

                  if (invalidDataSection != null)
                  {
                     logInvalidDataSection(regionData, invalidDataSection);

                     //repeat verify
                     LOGGER.debug("About to perform repeat verify");

                     //second pass verify.
                     invalidDataSection = getUpdateService().verifyUpdate(currentProgressContext, regionData, configRegionId);
                     if (invalidDataSection != null)
                     {
                        logInvalidDataSection(regionData, invalidDataSection);
                        wasVerified = false;
                     }
                  }
               }
               catch (ServiceException e)
               {
                  retry = handleDisconnect(0, 0);
                  if (!retry)
                  {
                     setStageException(stageInfo, stageName, e);
                     throw e;
                  }
                  addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
               }
            }
            while (retry);
            pass++;
         }
      }
      else
      {
         LOGGER.debug("Skipping verify step as instructed");
      }

      // On failure no success message is added here; executeInternal raises the error.
      if (wasVerified)
      {
         addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
      }
      return wasVerified;
   }

   /**
    * Stage update unit time to the computer's system time.
    *
    * @param stageInfo
    * @throws ServiceException
    */
   private void stageUpdateUnitTime(StageTransitionalInfo stageInfo)
         throws ServiceException
   {
      String stageName = getMessageText("InformationStageUpdateTime");
      addInformation(stageName);

      boolean retry = false;
      do
      {
         try
         {
            retry = false;

            // updateUnitTime swallows failures from updateTime itself, so only the unplug check of
            // getTimeService can make this stage retry or fail.
            updateUnitTime(m_unit, getCurrentComputerTime());
         }
         catch (ServiceException e)
         {
            retry = handleDisconnect(0, 0);
            if (!retry)
            {

               setStageException(stageInfo, stageName, e);
               throw e;
            }
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageRetry", new String[]{stageName}));
         }
      }
      while (retry);
      addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationStageSuccessful", new String[]{stageName}));
   }

   /**
    * Method executeInternal
    *
    * @see AbstractOperation#executeInternal
    */
   protected void executeInternal()
   {
      IProgressContext rootProgress = new ProgressContext();
      rootProgress.addProgressListener(
            new IProgressListener()
            {
               /**
                * Method progressChanged.
                *
                * @param pct
                * @see IProgressListener#progressChanged
                */
               public void progressChanged(double pct)
               {
                  // pct arrives as a percentage and is passed on as a fraction, so 45 becomes
                  // 0.45.
                  m_listener.operationOnProgress(new OperationEvent(UpdateOperation.this, m_unit, UpdateOperation.this, pct / 100));
               }
            });
      // The fixed milestones below are set on this child context, not on rootProgress.
      IProgressContext progressContext = rootProgress.pushContext();
      LOGGER.info("Update Operation : unit " + m_unit);

      // notify the listener.
      m_listener.operationStarted(new OperationEvent(this, m_unit, this));

      // initialize the services.
      progressContext.setLimitAsPercentage(3);

      // loop to perform the stages.
      StageTransitionalInfo stageInfo = new StageTransitionalInfo();
      try
      {
         String stageName = MessageTranslator.getText(getCurrentSkin(), "InformationInitializeServices");
         addInformation(stageName);
         // updateService has already sent operationError and operationIdle to the listener before
         // it returns false.
         if (!updateService(m_unit, m_listener))
         {
            ServiceException noService = new ServiceException(MessageTranslator.getText(getCurrentSkin(), "ErrorMissingRequiredServices"));
            setStageException(stageInfo, stageName, noService);
            throw noService;
         }
         progressContext.setLimitAsPercentage(6);

         // save the FLASH string for performing the version checking.
         stageGetVersion(stageInfo);
         progressContext.setLimitAsPercentage(7);

         // check the file version.
         stageCheckFileVersion(stageInfo);
         progressContext.setLimitAsPercentage(8);

         // ping the device.
         stagePingUnit(stageInfo);
         progressContext.setLimitAsPercentage(9);

         // get the state variables.
         stageGetStateVariables(stageInfo);
         progressContext.setLimitAsPercentage(10);

         // There is a fixed 3 second pause after the state variables are read. An interrupt only
         // prints the stack trace, and the interrupt status is not restored.
         try
         { Thread.sleep(3000); }
         catch (InterruptedException e)
         { e.printStackTrace(); }
         // Without a config xml, or when it asks for zaps only, the unit data is only uploaded and
         // nothing is written.
         if (mConfigXml != null && !mConfigXml.shouldGetZapsOnly())
         {
            stageUploadUnitDataToWeb(progressContext, stageInfo);
            progressContext.setLimitAsPercentage(12);
            addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationUploadingConfig"));
            stageInitiateTCPChannel(stageInfo);
            progressContext.setLimitAsPercentage(80);

            // The write happens after the upload stage, so the unit data sent to the server
            // reflects the unit before the update.
            stageWriteFiles(progressContext, stageInfo);
            progressContext.setLimitAsPercentage(90);

            // bool to trigger only configfile upload on correct verify.
            boolean wasVerified = stageVerifyUpdate(progressContext, stageInfo);
            progressContext.setLimitAsPercentage(95);

            // A failed verify skips the state variable and time updates and is thrown as an abort.
            // The finally block still runs.
            if (wasVerified)
            {
               stageCloseTCPChannel(stageInfo, stageInfo.totalSize);

               //Reset the remote so it gets the new update.
               if (getUpdateService().isRequiredHardReset())
               {
                  stageResetRemote(stageInfo, stageInfo.totalSize);
               }

               // update the state variables, this should be the last thing we do to ensure it's right.
               stageUpdateStateVariables(stageInfo);

               // update the time.
               stageUpdateUnitTime(stageInfo);
               progressContext.setProgressAsPercentage(100);
            }
            else
            {
               ServiceException verifyFailed = new ServiceException(MessageTranslator.getText(getCurrentSkin(), "ErrorAborted"));
               setStageException(stageInfo, getMessageText("InformationStageVerifyChecksum"), verifyFailed);
               throw verifyFailed;
            }
         }
         else
         {
            stageUploadUnitDataToWeb(progressContext, stageInfo);
            progressContext.setLimitAsPercentage(95);
            progressContext.setProgressAsPercentage(100);
         }
      }
      catch (ServiceException e1)
      {
         setStageException(stageInfo, null, e1);
         // The return still runs the finally block, which does all the reporting and the listener
         // notification.
         return; //fail
      }
      catch (Exception e)
      {
         // Non-service exceptions are wrapped so that the finally block can report them the same
         // way.
         setStageException(stageInfo, null, new ServiceException(e));
         return; //fail
      }
      finally
      {
         // release.
         // set the progress of the operation to 98%.
         progressContext.setLimitAsPercentage(98);
         try
         {
            // A failure to close the channel is recorded but not rethrown, so the completion
            // report and the idle notice still happen.
            if (stageInfo.initializedTcp)
            {
               stageCloseTCPChannel(stageInfo, stageInfo.totalSize);
            }
         }
         catch (ServiceException e)
         {
            setStageException(stageInfo, MessageTranslator.getText(getCurrentSkin(), "InformationStageCloseTCPChannel"), e);
         }

         if (stageInfo.hasError)
         {
            // This uses the stage name and exception recorded through setStageException.
            addError(MessageTranslator.getText(getCurrentSkin(), "ErrorOperationError",
                  new String[]{stageInfo.errorStage, stageInfo.exceptionOccured.getMessage()}));
         }

         String errorMessage = "";
         if (stageInfo.exceptionOccured != null)
         {
            errorMessage = stageInfo.exceptionOccured.getMessage();
         }

         // set the progress of the operation to 100%.
         progressContext.setLimitAsPercentage(100);

         // The completion status goes only to a foreground operation with a unit, and only when
         // the upload stage did not flag a server error. A failure to post it is printed and
         // ignored.
         if ((m_unit != null) && (!isBackgoundOperation()) && !stageInfo.hasServerError)
         {
            IUploadUpdateXMLService uploadService = getUploadUpdateXMLService();
            if (uploadService != null)
            {
               String target = "EasyZapper/New/ProcUpdate/Receive_Complete.asp";
               Element postOptions = null;
               if (mConfigXml != null)
               {
                  postOptions = mConfigXml.getCompletePostOptions();
               }
               try
               {
                  Map parameters = uploadService.getStatusTransferMap(stageInfo.verified, errorMessage, true);
                  uploadService.uploadDataToWebsite(getCurrentSkin(), getUserAgent(),
                        parameters,
                        target, postOptions, "COMPLETEPOSTOPTIONS");
               }
               catch (ServiceException e)
               {
                  e.printStackTrace();/*Still, move on :)*/
               }
            }
         }
         progressContext.setProgressAsPercentage(100);
         addInformation(MessageTranslator.getText(getCurrentSkin(), "InformationFinished"));

         // notify the listener.
         m_listener.operationIdle(new OperationEvent(this, m_unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpdate")));
      }

   }

   /**
    * This helper log outs the entire sequence of bytes
    * of the region data to kickstart rebuilding or
    * reading of the data
    *
    * @param regionData
    * @param invalidDataSection
    */
   private void logInvalidDataSection(byte[] regionData, InvalidDataSection invalidDataSection)
   {
      int offset = invalidDataSection.getOffset();
      byte[] data = invalidDataSection.getData();

      /*Read the region and ouput part of it in case it helps*/
      LOGGER.error(MessageTranslator.getText(getCurrentSkin(), "InformationFailedAt") + ": " + Integer.toString(offset));
      // Logs the expected bytes at the same offset and length as the bytes read back, so the two
      // dumps line up.
      LOGGER.error(ByteUtil.getHexStringFromByteArray(regionData, invalidDataSection.getOffset(), data.length));
      // A read-back that is all 0xFF is logged as "Blank" instead of as a hex dump.
      if (ByteUtil.isMemoryFilled(data, 0xFF))
      {
         LOGGER.error("Blank");
      }
      else
      {
         LOGGER.error(ByteUtil.getHexStringFromBytes(data));
      }
   }

   /**
    * Sets up the input data for the update by using
    * the post options defined within the config file
    * or a null post option is the config file is not
    * available
    *
    * @param unit
    * @param data
    * @param txtFileName
    * @return
    * @throws ServiceException
    */
   private Element sendUnitDataToServer(Unit unit, Element data, String txtFileName)
         throws ServiceException
   {
      // Returns null when there is no upload service, which stageUploadUnitDataToWeb treats as an
      // abort.
      if (getUploadUpdateXMLService() != null)
      {
         String target = txtFileName;
         Element postOptions = null;
         if (mConfigXml != null)
         {
            postOptions = mConfigXml.getPostOptions();
         }
         // The whole unit data document is serialised into the status transfer map.
         Map parameters = getUploadUpdateXMLService().getStatusTransferMap(DomUtil.getXml(data));
         return getUploadUpdateXMLService().uploadDataToWebsite(
               getCurrentSkin(), getUserAgent(),
               parameters,
               target, postOptions, "POSTOPTIONS"
         );
      }
      return null;
   }

   /**
    * This method updates the Xml document for the
    * given Unit.
    *
    * @param context     the context.
    * @param data        the data element to save to.
    * @param unit        the unit.
    * @param versionHelper - the unit's version information.
    * @param stateVariables - the state variables from the unit (if requsition)
    * @return boolean whether the TCP channel was initiated.
    * @throws ServiceException
    */
   private boolean updateXMLForUnitData(IProgressContext context, Element data, Unit unit,
                                          VersionHelper versionHelper, StateVariables stateVariables)
         throws ServiceException
   {
      IProgressContext childProgress = context.pushContext();

      // calculate the proportions of the progress context.
      childProgress.setLimitAsPercentage(10);
      // The limits give each step a share of the child progress: 10, 10, 10, 20 and 10 percent,
      // with the remaining 40 percent going to readRegions.
      addDataEnumeration(unit, data);                 		// 10 %

      childProgress.setLimitAsPercentage(20);
      addEventEnumeration(unit, data);                   	// 10 %

      childProgress.setLimitAsPercentage(30);
      // The returned VERSION element is the parent for the FIRMWARE and REGIONS elements that
      // follow.
      Element pVersion = addVersionInformation(data, versionHelper);  // 10 %

      childProgress.setLimitAsPercentage(50);
      addRegionInformation(unit, pVersion);           // 20 %

      childProgress.setLimitAsPercentage(60);
      addStateInformation(unit, data, stateVariables);   // 10 %

      childProgress.setLimitAsPercentage(100);
      // The return value tells the caller whether the update TCP channel was opened.
      return readRegions(childProgress, pVersion);    // the rest till 100 %
   }

   /**
    * Helper that updates the unit time.
    *
    * @param i_Unit        the unit.
    * @param calendar      the new time to store.
    * @throws ServiceException
    */
   private void updateUnitTime(Unit i_Unit, Calendar calendar)
         throws ServiceException
   {

      // The time service is optional. Without it the time update is skipped, but the stage still
      // reports success.
      if (getTimeService() == null)
      {
         LOGGER.info("Could not get time service from unit!!");
         return;
      }

      try
      {
         getTimeService().updateTime(calendar);
      }
      catch (ServiceException e)
      {
         // a failure to set the time is only reported, so just continue...
         e.printStackTrace();
      }
   }

   /**
    * Helper to obtain the data representation of the current computer's time as a calendar.
    *
    * @return the calendar representation of the current time with ms field set to zero.
    */
   private Calendar getCurrentComputerTime()
   {
      Calendar calendar = Calendar.getInstance();

      // Milliseconds are cleared before the time is sent to the unit.
      calendar.set(Calendar.MILLISECOND, 0);

      return calendar;
   }

   /**
    * This method is a helper that adds an event to the unit event history.
    *
    * @param i_Unit        the unit that we are querying.
    * @param i_Data        the data element to store the information to.
    * @throws ServiceException
    */
   private void addEventEnumeration(Unit i_Unit, Element i_Data)
         throws ServiceException
   {
      // The EVENTS element is appended before the service check, so the upload always contains it,
      // possibly empty.
      Element pList = DomUtil.appendXmlChild(i_Data, "EVENTS");

      // get the architecture service.
      IArchitectureService architectureService = getArchitectureService();
      if (architectureService == null)
      {
         return;
      }


      // iterate through the events.
      Iterator eventIterator = architectureService.getEventIterator();
      if (eventIterator != null)
      {
         while (eventIterator.hasNext())
         {
            // get the event.
            UnitEvent unitEvent = (UnitEvent) eventIterator.next();
            // A null event ends the enumeration, and later events are not added.
            if (unitEvent == null)
            {
               return;
            }

            // add the event
            Element pItem = DomUtil.appendXmlChild(pList, "EVENT");
            DomUtil.setXmlValue(pItem, "TYPE", Integer.toString(unitEvent.getType()));
            DomUtil.setXmlValue(pItem, "VALUE", Integer.toString(unitEvent.getIndex()));
            DomUtil.setXmlValue(pItem, "DATE", DateUtil.getFormattedDateTime(new Date(unitEvent.getDate().getTimeInMillis())));
            LOGGER.info("AddEventEnum: (TYPE) " + unitEvent.getType() +
                  " (VALUE) " + unitEvent.getIndex() + " (DATE) " + unitEvent.getDate());
         }
      }
   }

   /**
    * Helper that adds the user's values from the remote to an xml document for uploading.
    *
    * @param i_Unit     the unit
    * @param i_Data     the xml document.
    * @throws ServiceException
    */

   private void addDataEnumeration(Unit i_Unit, Element i_Data)
         throws ServiceException
   {
      // DATAVALUES is always present, even when there is no architecture service.
      Element pList = DomUtil.appendXmlChild(i_Data, "DATAVALUES");

      // get the architecture service.
      IArchitectureService architectureService = getArchitectureService();
      if (architectureService == null)
      {
         return;
      }

      // iterate through the data values.
      Iterator dataIterator = architectureService.getDataIterator();
      if (dataIterator != null)
      {
         while (dataIterator.hasNext())
         {
            // get the data.
            UnitData unitData = (UnitData) dataIterator.next();
            // A null entry ends the enumeration, and the remaining values are not added.
            if (unitData == null)
            {
               return;
            }

            // add the data value
            Element pItem = DomUtil.appendXmlChild(pList, "DATAVALUE");
            DomUtil.setXmlValue(pItem, "TYPE", Integer.toString(unitData.getType()));
            DomUtil.setXmlValue(pItem, "VALUE", Integer.toString(unitData.getIndex()));
            DomUtil.setXmlValue(pItem, "TEXT", unitData.getText());
            LOGGER.info("AddEventEnum: (TYPE) " + unitData.getType() +
                  " (VALUE) " + unitData.getIndex() + " (TEXT) " + unitData.getText());
         }
      }
   }

   /**
    * Helper that adds the unit's version information to an xml document for uploading.
    *
    * @param data
    * @param versionHelper - the version helper which has the version information previously obtained from the unit.
    * @return The new or existing XML element which holds the version information ("VERSION")
    */
   private Element addVersionInformation(Element data, VersionHelper versionHelper)
   {
      Element pVersionInfo = DomUtil.appendXmlChild(data, "VERSIONINFORMATION");
      Element pVersion = DomUtil.appendXmlChild(pVersionInfo, "VERSION");
      versionHelper.addToXml(pVersion);

      //must return pVersion here, as pVersion is recycled outside this method
      return pVersion;
   }

   /**
    * Adds the version information for all regions.
    *
    * @param i_Unit        the unit.
    * @param i_Data        the data item which information is added to.
    * @throws ServiceException
    */
   private void addRegionInformation(Unit i_Unit, Element i_Data)
         throws ServiceException
   {
      // get the system service.
      ISystemService systemService = getSystemService();

      // read the version of each of the regions.
      byte[] regionIds = systemService.getRegionIds((byte) 1);
      // FIRMWARE is added only when the unit reports at least one region.
      if (regionIds.length > 0)
      {
         Element firmwareTag = DomUtil.appendXmlChild(i_Data, "FIRMWARE");
         for (int i = 0; i < regionIds.length; i++)
         {
            byte regionId = regionIds[i];

            // Only the low 16 bits are used: the high byte is the major number and the low byte
            // the minor. For example, 0x0203 gives "2.3".
            int firmwareVersion = systemService.getRegionVersion(regionId);

            Element regionTag = DomUtil.appendXmlChild(firmwareTag, "REGION");
            DomUtil.setText(regionTag, String.valueOf(((firmwareVersion & 0xFF00) >> 8)) + "." + String.valueOf(firmwareVersion & 0xFF));
            // A byte id prints as signed, so ids of 0x80 and above appear as negative numbers.
            DomUtil.addElementAttribute(regionTag, "ID", String.valueOf(regionId));
         }
      }
   }

   /**
    * Adds the state information requested for upload by the unit
    * to the data that is saved onto the web.
    *
    * @param i_Unit             the unit we are connected to
    * @param data               the data to save the state to
    * @param stateVariables     the state variables obtained from the unit.
    */
   private void addStateInformation(Unit i_Unit, Element data, StateVariables stateVariables)
   {
      // add state information about this unit.

      if ((stateVariables != null) && stateVariables.isRequiredUpload())
      {
         // State values are added only when variables were read and they ask to be uploaded.
         Element allStatesXML = DomUtil.appendXmlChild(data, "STATEVALUES");
         for (Iterator it = stateVariables.iterator(); it.hasNext();)
         {
            StateVariable state = (StateVariable) it.next();
            Element stateXML = DomUtil.appendXmlChild(allStatesXML, "STATE");
            DomUtil.setXmlValue(stateXML, "NAME", state.getName());
            DomUtil.setXmlValue(stateXML, "VALUE", Integer.toString(state.getValue()));
         }
      }
   }

   /**
    * This confirms through the update region service that the appropriate
    * update regions from a read are obtained and then added to the posted
    * data to be saved on the web. This data can be comprised of the MCU for
    * example.
    *
    * @param progressContext the progress context.
    * @param postData        the post data.
    * @return true if the update TCP channel was initiated.
    */
   private boolean readRegions(IProgressContext progressContext, Element postData)
         throws ServiceException
   {
      boolean initializeTcp = false;
      if (mConfigXml != null)
      {
         // get the update service.  This service is part of the system library
         // since reading regions is part of the update architecture.
         IUpdateService updateProxy = getUpdateService();
         // Without an update service, the listener gets an error, no REGIONS element is written
         // and no channel is opened.
         if (updateProxy == null)
         {
            String message = MessageTranslator.getText(getCurrentSkin(), "ErrorDeviceNotImplementUpgradeService");
            LOGGER.info(message);
            m_listener.operationError(new OperationEvent(this, m_unit, this, message));
            return false;
         }
         // get the regions that we should read.
         List regionNumbers = mConfigXml.getReadRegions();

         Element regions = DomUtil.appendXmlChild(postData, "REGIONS");
         // The TCP channel is opened only when the config lists regions to read. The caller must
         // then close it, which the true return signals.
         if (regionNumbers.size() > 0)
         {
            updateProxy.initiateUpdateTCPChannel();
            initializeTcp = true;

            // loop through all of the regions.
            for (int index = 0; index < regionNumbers.size(); index++)
            {
               String regionNumber = (String) regionNumbers.get(index);

               byte[] regionData = null;
               try
               {
                  // A region name that is not a number is skipped silently. A read failure is
                  // logged and skipped, so one bad region does not stop the others.
                  regionData = updateProxy.readRegion(progressContext, Integer.valueOf(regionNumber));
               }
               catch (NumberFormatException e)
               {
                  /*must be a proper region number or it's ignored*/
               }
               catch (ServiceException e)
               {
                  LOGGER.error("problem reading region " + regionNumber + "!!!");
                  // we don't really abort the entire operation, this way.
               }
               if (regionData != null)
               {
                  Element region = DomUtil.appendXmlChild(regions, "REGION");
                  DomUtil.appendXmlValue(region, "NamE", regionNumber);
                  DomUtil.appendXmlValue(region, "VALUE", ByteUtil.getHexStringFromByteArray(regionData, 0, regionData.length));
               }
            }
         }
      }
      else
      {
         LOGGER.info("Can't get config xml from Harmony Config file!!!");
      }

      return initializeTcp;
   }


   /**
    * Method updateService
    * Updates the unit's services.
    *
    * @param unit     The unit who's service is used.
    * @param listener The operations listener.
    * @return true if the routine succeeded, false otherwise.
    */
   protected boolean updateService(Unit unit, IOperationListener listener)
   {
      // update the listener with information.
      if (listener != null)
      {
         OperationEvent event = new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InstructionCommunicating"));
         listener.operationOnSetInstruction(event); // update the instruction text.
      }

      // get all services needed
      IUpdateService upgradeProxy = (IUpdateService) unit.getService(IUpdateService.class);
      // The update, diagnostic and system services are required. Each missing one notifies the
      // listener and returns false before any field is assigned.
      if (upgradeProxy == null)
      {
         LOGGER.info("Could not get upgrade service from unit!!");

         if (listener != null)
         {
            OperationEvent event = new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "ErrorDeviceNotImplementUpgradeService"));
            listener.operationError(event);

            event = new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade"));
            listener.operationIdle(event);
         }
         return false;

      }

      // get the diagnostic service, if the unit supports it.
      IDiagnosticService diagnosticService = (IDiagnosticService) unit.getService(IDiagnosticService.class);
      if (diagnosticService == null)
      {
         LOGGER.info("Device has not implemented the Diagnostic Service - operation aborted");
         if (listener != null)
         {
            OperationEvent event = new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "ErrorDeviceNotImplementDiagnosticsService"));
            listener.operationError(event);
            event = new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade"));
            listener.operationIdle(event);
         }
         return false;
      }

      // Get the system service from the unit
      ISystemService systemService = (ISystemService) unit.getService(ISystemService.class);
      if (systemService == null)
      {
         LOGGER.info("Device has not implemented the system Service - operation aborted");
         if (listener != null)
         {
            OperationEvent event = new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "ErrorMissingRequiredServices"));
            listener.operationError(event);
            event = new OperationEvent(this, unit, this, MessageTranslator.getText(getCurrentSkin(), "InformationFinishedUpgrade"));
            listener.operationIdle(event);
         }
         return false;
      }

      // store the update service, diagnostic service, system service.
      m_UpdateService = upgradeProxy;
      m_DiagnosticService = diagnosticService;
      m_SystemService = systemService;

      // grab the state variable service. (optional)
      IStateVariableService stateVariableService = (IStateVariableService) unit.getService(IStateVariableService.class);
      m_StateVariableService = stateVariableService;

      IArchitectureService architectureService = (IArchitectureService) unit.getService(IArchitectureService.class);
      m_ArchitectureService = architectureService;

      ITimeService timeService = (ITimeService) unit.getService(ITimeService.class);
      m_TimeService = timeService;

      IUploadUpdateXMLService uploadUpdateXMLService = (IUploadUpdateXMLService) unit.getService(IUploadUpdateXMLService.class);
      if (uploadUpdateXMLService != null)
      {
         // The upload service receives the XML information before it is stored for the uploads.
         uploadUpdateXMLService.setXMLInformation(getXMLInformation());
      }
      m_UploadUpdateXMLService = uploadUpdateXMLService;

      return true;
   }

   /**
    * Method getUpdateService
    * Get the update service of the unit.
    *
    * @return The update service of the unit.
    * @throws ServiceException
    */
   protected IUpdateService getUpdateService()
         throws ServiceException
   {
      // Every device service getter checks for an unplugged device first, so a call can throw a
      // ServiceException that the stage retry loops handle.
      checkIfDeviceUnplugged();
      return m_UpdateService;
   }

   /**
    * Method getDiagnosticService
    *
    * @return The diagnostic service of the unit.
    * @throws ServiceException
    */
   protected IDiagnosticService getDiagnosticService()
         throws ServiceException
   {
      checkIfDeviceUnplugged();
      return m_DiagnosticService;
   }

   /**
    * Method getSystemService
    *
    * @return - the system service that defines access to the unit.
    * @throws ServiceException
    */
   private ISystemService getSystemService()
         throws ServiceException
   {
      checkIfDeviceUnplugged();
      return m_SystemService;
   }

   /**
    * Method getStateVariableService
    *
    * @return - the system service that defines access to remote state variables.
    * @throws ServiceException
    */
   private IStateVariableService getStateVariableService()
         throws ServiceException
   {
      checkIfDeviceUnplugged();
      return m_StateVariableService;
   }

   /**
    * Method getTimeService
    *
    * @return - the time service that defines access to the unit's time and date.
    * @throws ServiceException
    */
   private ITimeService getTimeService()
         throws ServiceException
   {
      checkIfDeviceUnplugged();
      return m_TimeService;
   }


   /**
    * Method getUploadUpdateXMLService
    *
    * @return - the upload update xml/web service that uploads data to the website.
    */
   private IUploadUpdateXMLService getUploadUpdateXMLService()
   {
      // Unlike the other getters, this one does not check whether the device is unplugged, so
      // posting to the web does not depend on the device being present.
      return m_UploadUpdateXMLService;
   }

   /**
    * Method getArchitectureService
    *
    * @return - the architecture service that access the unit's states.
    * @throws ServiceException
    */
   private IArchitectureService getArchitectureService()
         throws ServiceException
   {
      checkIfDeviceUnplugged();
      return m_ArchitectureService;
   }
}

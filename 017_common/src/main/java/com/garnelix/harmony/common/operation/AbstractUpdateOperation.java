/*
 * Provides the reusable stages of a device update for subclasses that supply the update and
 * diagnostic services: read version details, open and close the update TCP channel, reset the
 * device, upload a region and verify its checksum. Each stage logs its name, repeats its work
 * while handleDisconnect reports that the connection was recovered, and then logs success. All
 * stages share one StageTransitionalInfo, which carries the TCP-channel and reboot flags from
 * stage to stage and keeps only the first failure through setStageException. Message keys get a
 * device-specific variant when the unit is a wireless extender.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.statevariable.StateVariables;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.VersionHelper;
import com.garnelix.harmony.common.web.transfer.HttpDownloader;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.ByteUtil;

public abstract class AbstractUpdateOperation extends AbstractOperation

{

	public AbstractUpdateOperation( String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin )

	{

		super( i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin );

	}

	protected abstract IUpdateService getUpdateService() throws ServiceException;

	protected abstract IDiagnosticService getDiagnosticService() throws ServiceException;

	/**
	 * Mutable state passed through every stage of one update run. Stages read and set its flags,
	 * so the same instance must be used for the whole sequence.
	 */
	protected class StageTransitionalInfo

	{

		public VersionHelper versionHelper = null;

		public String errorStage = null;

		public boolean hasError = false;

		public ServiceException exceptionOccured = null;

		public boolean initializedTcp = false;

		public boolean isRequiredToCloseTcpChannelForEachUpdate = false;

		public int totalSize = 0;

		/**
		 * Starts true and is set false only when stageUpdateRegion finds a checksum mismatch.
		 */
		public boolean verified = true;

		/**
		 * Set true by stageResetRemote once the device has been recaptured after the reset.
		 */
		public boolean rebooted = false;
		
		public HttpDownloader downloader = null;
		
		public boolean hasServerError = false;
		
		public StateVariables oldStateVariables = null;

	}

	/**
	 * Prefers the exception raised by checkIfDeviceUnplugged over the one passed in, so a failure
	 * caused by an unplugged device is reported as that. Otherwise the argument is returned
	 * unchanged.
	 */
	protected ServiceException getServiceException( ServiceException e )
	{
		ServiceException exOccured = e;
		
		try
		{
			
			this.checkIfDeviceUnplugged();
			
			
		}
		catch ( ServiceException e1 )
		{
			exOccured = e1;
		}
		return exOccured;
	}
	
	protected void stageGetVersion( StageTransitionalInfo stageInfo ) throws ServiceException

	{

		String stageName = this.getMessageText( "InformationStageGetUnitInformation" );

		addInformation( stageName );

		
		// With no unit, handleDisconnect gets one chance to recover. If it reports no recovery,
		// the stage records the error and then throws.
		if ( m_unit == null && !this.handleDisconnect( 0, 0 ) )
		{	
			ServiceException e = new ServiceException( MessageTranslator.getText( this.getCurrentSkin(), this.getMessageText( "ErrorUnpluggedRemote" ) ) );
			
			this.setStageException( stageInfo, stageName, e );
			
			throw e;
		}

		// Version details come from the client software identity and the unit's version XML. The
		// helper is kept in stageInfo for later stages.
		stageInfo.versionHelper = new VersionHelper( this.getClientSoftwareVersion(), this.getClientSoftwareType(), m_unit.getVersionXml() );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationSwVer" ) + ": " + this.getClientSoftwareVersion() );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationHwVer" ) + ": " + stageInfo.versionHelper.getFriendlyHardwareRevision() );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationFwVer" ) + ": " + stageInfo.versionHelper.getFriendlyFirmwareRevision() );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName } ) );
	}

	protected void setStageException( StageTransitionalInfo stageInfo, String stageName, ServiceException e )
	{
		// Only the first failure is kept. When a nested stage such as stageVerifyChecksum fails
		// inside stageUpdateRegion, the inner stage name and exception are what the caller sees.
		if ( !stageInfo.hasError )
		{
			stageInfo.hasError = true;
			stageInfo.exceptionOccured = e;
			stageInfo.errorStage = stageName;

		}
	}

	protected void stageInitiateTCPChannel( StageTransitionalInfo stageInfo ) throws ServiceException

	{

		String stageName = MessageTranslator.getText( this.getCurrentSkin(), "InformationStageInitiateTCPChannel" );

		this.addInformation( stageName );

		boolean retry = false;

		do
		{
			try
			{

				retry = false;

				// The channel is opened only if it is not already open, so a retry after a
				// successful open does not open it a second time. The flag takes the service's
				// return value.
				if ( !stageInfo.initializedTcp )
				{

					stageInfo.initializedTcp = this.getUpdateService().initiateUpdateTCPChannel();

				}
			}
			catch ( ServiceException e )
			{

				// A true result means the connection was recovered and the whole attempt repeats.
				// False ends the stage with the error recorded.
				retry = this.handleDisconnect( 0, 0 );

				if ( !retry )
				{

					// If the caller will just do something with the service
					// exception

					this.setStageException( stageInfo, stageName, e );

					throw e;

				}

				this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageRetry" , new String[] { stageName } ) );

			}
		}
		while ( retry );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName } ) );
	}

	protected void stageCloseTCPChannel( StageTransitionalInfo stageInfo, int delay ) throws ServiceException

	{

		String stageName = MessageTranslator.getText( this.getCurrentSkin(), "InformationStageCloseTCPChannel" );

		this.addInformation( stageName );

		boolean retry = false;

		do
		{
			try
			{

				retry = false;

				// Closing is skipped when no channel is open, for example after stageResetRemote
				// has cleared the flag.
				if ( stageInfo.initializedTcp )
				{

					// The service may adjust the requested delay. The adjusted value is used both
					// for the close command and for waiting for the device to return, and it
					// becomes the input again on any retry.
					delay = this.getUpdateService().getRebootDelay( delay );

					this.getUpdateService().closeTcpChannel( delay );

					boolean success = this.waitAndRecapture( delay );

					if ( !success )
					{

						String infoString = MessageTranslator.getText( this.getCurrentSkin(), "ErrorTimeoutReboot" );

						throw new ServiceException( infoString );

					}

					// Cleared only after the device is recaptured, so a retry after a reboot
					// timeout sends the close again.
					stageInfo.initializedTcp = false;

				}
			}
			catch ( ServiceException e )
			{

				retry = this.handleDisconnect( 0, 0 );

				if ( !retry )
				{

					// If the caller will just do something with the service
					// exception

					this.setStageException( stageInfo, stageName, e );

					throw e;

				}

				this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageRetry" , new String[] { stageName } ) );

			}
		}
		while ( retry );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName } ) );
	}

	protected void stageResetRemote( StageTransitionalInfo stageInfo, int delay ) throws ServiceException

	{

		String stageName = MessageTranslator.getText( this.getCurrentSkin(), "InformationRebooting" );

		this.addInformation( stageName );

		boolean retry = false;

		do
		{

			try
			{

				// When doing reset, worst thing that can happen is that a reset
				// is done 2 times in a row.

				retry = false;

				// Get delay and reset assuming we have control ...

				delay = this.getUpdateService().getRebootDelay( delay );

				this.getDiagnosticService().reset();
			}
			catch ( ServiceException e )
			{

				// If our attempt to reset didn't work due to a network issue
				// and the user is retrying
				// then call reset again to ensure the remote rebooted. In the
				// event the first reset command
				// failed, redoing a reset ensures that the channels that exist
				// to the remote will be properly
				// closed.

				// ... but, if we lose control, recover and try again.

				retry = this.handleDisconnect( 0, 0 );

				if ( !retry )
				{

					// If the caller will just do something with the service
					// exception

					this.setStageException( stageInfo, stageName, e );

					throw e;

				}

				this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageTry", new String[] { stageName } ) );

			}
		}
		while ( retry );

		// If we make it here, then one of the Reset calls worked.

		boolean success = this.waitAndRecapture( delay );

		// If the remote didn't get re-synchronized then build an exception ...
		if ( !success )
		{
			ServiceException e = new ServiceException( MessageTranslator.getText( this.getCurrentSkin(), this.getMessageText( "ErrorUnpluggedRemote" ) ) );
			
			this.setStageException( stageInfo, stageName, e );

			throw e;
		}

		// ... otherwise, set flags that we care about and leave. If the
		// close TCP channel must be done. The Reset takes care of this.
		stageInfo.rebooted = true;
		stageInfo.initializedTcp = false;

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName } ) );
	}

	protected boolean stageVerifyChecksum( int regionId, byte[] regionData, StageTransitionalInfo stageInfo ) throws ServiceException

	{

		String stageName = this.getMessageText( "InformationStageVerifyChecksum" );

		this.addInformation( stageName );

		// The local checksum is computed once from the data with seed 0xFFFF. The device computes
		// its own over the same data and seed, and the two must be equal.
		int checksumSeed = 0xFFFF;

		int checksum = ByteUtil.calculateWordChecksum( regionData, checksumSeed );

		int resultCheckSum = 0x0000;

		// On each failure this is passed to handleDisconnect together with the running retry
		// count, and handleDisconnect decides whether another attempt is allowed.
		int recoverTotal = 2;

		int retryTotal = 0;

		boolean retry = false;

		boolean validated = false;

		do
		{

			try
			{
				retry = false;

				resultCheckSum = this.getUpdateService().calculateUpdateChecksum( regionData, checksumSeed, regionId );

				// A mismatch is not treated as an error here. The method returns false and leaves
				// the reporting to the caller, while the stage still logs success.
				validated = ( resultCheckSum == checksum );

			}
			catch ( ServiceException e )
			{

				retry = this.handleDisconnect( retryTotal, recoverTotal );

				if ( !retry )
				{

					this.setStageException( stageInfo, stageName, e );

					throw e;

				}

				if ( retry )
				{

					retryTotal++;

					this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageTry", new String[] { stageName } ) );

				}
			}
		}
		while ( retry );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName } ) );

		return validated;
	}

	protected void stageUpdateRegion( IProgressContext pc, StageTransitionalInfo stageInfo, int flags, int regionId, byte[] regionData ) throws ServiceException

	{

		IProgressContext localContext = pc.pushContext();

		String stageName = MessageTranslator.getText( this.getCurrentSkin(), "InformationStageUpdateRegion" );

		this.addInformation( stageName );

		boolean retry = false;

		boolean validated = false;

		int retryTotal = 0;

		int recoverTotal = 2;

		do
		{

			try
			{

				// Reset on every attempt, so finishUpdate reports failure unless this attempt
				// reaches validation.
				validated = false;

				retry = false;

				// The limit steps through 0, 20, 70, 80 and finally 100 percent as startUpdate,
				// the data write, the checksum and finishUpdate complete, so each phase fills a
				// fixed share of the child context.
				localContext.setLimitAsPercentage( 0.0 );

				localContext.setLimitAsPercentage( 20.0 );

				this.getUpdateService().startUpdate( flags, regionId );

				// Finally send the update data ...

				localContext.setLimitAsPercentage( 70.0 );

				// Provide the progress context and let the Update Service
				// figure out how to provide feedback by updating the context
				// that is provided.
				this.getUpdateService().writeUpdate( regionData, regionData.length, regionId, pc );

				localContext.setLimitAsPercentage( 80.0 );

				// When the service needs no checksum, the upload counts as validated. Otherwise a
				// mismatch clears stageInfo.verified and reports an error, but it does not trigger
				// another upload.
				if ( this.getUpdateService().isChecksumRequired() )
				{

					// Re-Verify that data went out properly.

					validated = this.stageVerifyChecksum( regionId, regionData, stageInfo );

					if ( !validated )
					{

						this.addError( MessageTranslator.getText( this.getCurrentSkin(), this.getMessageText( "ErrorCheckSum" ) ) );

						stageInfo.verified = false;

					}
				}
				else
				{

					validated = true;

				}

			}
			catch ( ServiceException e )
			{

				// A recovered connection repeats the whole region: startUpdate, the write and the
				// verification all run again, and retryTotal counts the attempts.
				retry = this.handleDisconnect( retryTotal, recoverTotal );

				if ( !retry )
				{

					this.setStageException( stageInfo, stageName, e );

					throw e;

				}

			}
			finally
			{

				// Mark the update as finished or cancelled - if this is not
				// actually sent, this is ignored at the device.

				boolean finalRetry = false;

				// finishUpdate runs after every attempt, successful or not, and carries the
				// validation result. If it fails while the region is about to be retried, the
				// failure is ignored; otherwise handleDisconnect decides whether to send it again.
				do
				{

					try
					{

						finalRetry = false;

						this.getUpdateService().finishUpdate( validated, regionId );

						localContext.setLimitAsPercentage( 100.0 );

						localContext.setProgressAsPercentage( 100.0 );

					}
					catch ( ServiceException e )
					{

						if ( retry == false )
						{

							finalRetry = this.handleDisconnect( 0, 0 );

							if ( !finalRetry )
							{

								this.setStageException( stageInfo, stageName, e );

								// Throwing here replaces any exception already leaving the try
								// block, but setStageException has kept the first one.
								throw e;

							}
						}
					}
				}
				while ( finalRetry );

				if ( retry )
				{

					retryTotal++;

					// The message gets the attempt count, which is 1 after the first failed
					// upload.
					this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationReuploadData", new String[] { Integer.toString( retryTotal ) } ) );

				}
			}
		}
		while ( retry );

		this.addInformation( MessageTranslator.getText( this.getCurrentSkin(), "InformationStageSuccessful", new String[] { stageName } ) );
	}
	
	protected String getMessageText(String key)
	{
		return this.getMessageText( key, null );
	}
	
	protected String getMessageText(String key, Object[] parameters)
	{
		// For a wireless extender, "ErrorCheckSum" becomes "ErrorCheckSumExtender". Both the plain
		// key and the adjusted key go to the translator along with the parameters.
		String adjustedKey = this.adjustMessageKey( key );
	
		return MessageTranslator.getText( this.getCurrentSkin(), key, adjustedKey, parameters );	
}
	
	private String adjustMessageKey(String name)
	{
		// With no unit attached, the key is left unchanged.
		if ( m_unit != null )
		{
			if ( this.m_unit.isWirelessExtender() )
			{
				return name + "Extender";
			}
		}
		return name;
	}
}

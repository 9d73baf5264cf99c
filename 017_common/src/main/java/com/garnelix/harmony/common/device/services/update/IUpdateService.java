/*
 * Declares, as abstract methods only, the contract an update service implements: opening and
 * closing a TCP channel, starting, writing, checksumming, finishing and verifying an update,
 * reading a region and writing memory, with longer operations taking an IProgressContext for
 * progress.
 */
package com.garnelix.harmony.common.device.services.update;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

public abstract interface IUpdateService
{
	public abstract void waitBeforeWriteStateData();

	public abstract boolean isRequiredToCloseTcpChannelForEachUpdate();

	public abstract boolean initiateUpdateTCPChannel()
			throws ServiceException;

	public abstract boolean closeTcpChannel(int paramInt);

	public abstract void startUpdate(int paramInt1, int paramInt2)
			throws ServiceException;

	public abstract void writeUpdate(byte[] paramArrayOfByte,
			int paramInt1, int paramInt2,
			IProgressContext paramIProgressContext) throws ServiceException;

	public abstract boolean isChecksumRequired();

	public abstract int calculateUpdateChecksum(
			byte[] paramArrayOfByte, int paramInt1, int paramInt2)
			throws ServiceException;

	public abstract void finishUpdate(boolean paramBoolean,
			int paramInt) throws ServiceException;

	public abstract byte[] readRegion(
			IProgressContext paramIProgressContext, int paramInt)
			throws ServiceException;

	public abstract int getRebootDelay(int paramInt);

	public abstract int getCommunicationConstant(int paramInt);

	public abstract boolean isRequiredHardReset();

	public abstract void writeSingleMemory(
			IProgressContext paramIProgressContext, int paramInt1,
			int paramInt2, MemoryType paramMemoryType)
			throws ServiceException;

	/**
	 * Unlike the other methods that take an IProgressContext, this one declares no
	 * ServiceException, so an implementation can only signal problems through its
	 * InvalidDataSection result or unchecked exceptions.
	 */
	public abstract InvalidDataSection verifyUpdate(
			IProgressContext paramIProgressContext,
			byte[] paramArrayOfByte, int paramInt);
	
	public abstract void notifyUpgradeOnUnitDisconnected();
}

/*
 * Keeps two lists fed by native code: test records grouped by their group name, and component
 * controllers indexed by component id. The constructor builds the controllers for components 0 and
 * 1 from native packets. doStartComponent brings the controller list in line with the packet ids
 * the native side returns for a record, and then starts the test. routeToComponentFromCore later
 * adds, removes or updates controllers by packet type. Each packet is passed to
 * releaseACPacketCore unless it has been handed to a controller's updateWithPacket. An attached
 * TestsFragment, if any, is told of every tab and controller change.
 */
package com.norledor.forscancore.model;

import com.norledor.forscancore.TestsFragment;
import com.norledor.forscancore.model.ac.ACBaseModelController;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ATModelController
{
    public class ATRecord
    {
        public String                           title;
        public String                           group;
        public String                           text;
        public boolean  enabled;
        /**
         * Passed to native code to look up component packets and the start message.
         */
        long            packetId;
        long            command;
    }

    /**
     * Each inner list holds consecutive records that share a group name.
     */
    public ArrayList<ArrayList<ATRecord>>                 mATList = new ArrayList<ArrayList<ATRecord>>();
    /**
     * Position equals component id; index 0 serves as the service group for packet lookup and
     * logging, and entries from index 2 are added and removed at runtime.
     */
    public ArrayList<ACBaseModelController> mACModelsList = new ArrayList<ACBaseModelController>();
    public String                           mCurrentTab = null;
    public int                              m_iGroupCurrent = -1;
    public int                              m_iChildCurrent = -1;
    public boolean                          mbAT = false;
    public boolean                          mbATCanBeStopped = false;
    protected    FSModelController          mModel = null;
    private TestsFragment mFragment = null;

	public void attachFragment(TestsFragment fragment)
	{
		mFragment = fragment;
	}
	
	public void detachFragment(TestsFragment fragment)
	{
		if (mFragment != null && fragment.equals(mFragment))
			mFragment = null;
	}
    /**
     * A controller is built from each packet before that packet is released.
     */
    public ATModelController(FSModelController model)
    {
        mModel = model;

		long packetGroup = createACPacketCore(0, 0, 0);
        ACBaseModelController acModelServiceGroup = ACBaseModelController.createComponentFromPacket(this, packetGroup);
        mACModelsList.add(acModelServiceGroup);
		releaseACPacketCore(packetGroup);

		packetGroup = createACPacketCore(0, 0, 1);
        acModelServiceGroup = ACBaseModelController.createComponentFromPacket(this, packetGroup);
        mACModelsList.add(acModelServiceGroup);
		releaseACPacketCore(packetGroup);
    }

    /**
     * Resets only the record list and state flags; the controllers are left as they are.
     */
    public void clear()
    {
        mATList.removeAll(mATList);
        this.mbAT = false;
        this.mbATCanBeStopped = false;
        m_iGroupCurrent = -1;
        m_iChildCurrent = -1;
    }

	/**
	 * Passed to startATCore and stopATCore.
	 */
	protected int getSession()
	{
		return 0;
	}

    public void doClear()
    {
		clearACs(true);
    }

    /**
     * Each controller that supports saving is written between a "=== name ===" line and a "==="
     * line.
     */
    public void doSave(String path) throws FileNotFoundException
    {
        PrintWriter file = new PrintWriter(path);
        for (int i = 0; i < mACModelsList.size(); i++)
        {
            ACBaseModelController model = mACModelsList.get(i);
            if (model.isSaveSupported() == false)
                continue;
            
            file.println("=== " + model.mName + " ===\r");
            model.saveDataToTxt(file);
            file.println("===\r");
        }
        file.close();
    }
    /**
     * Returns false when there is no service group controller or native code gives no packet ids;
     * packetGroup[i] describes the controller wanted at index i.
     */
    public  boolean doStartComponent(ATRecord atRecord)
    {
		if (mACModelsList.isEmpty())
			return false;
		ACBaseModelController modelGroup = mACModelsList.get(0);
		if (modelGroup == null)
			return false;
		long[] packetGroup = getGCPacketIdsCore(modelGroup, modelGroup.mNativeId, atRecord.packetId);
		if (packetGroup == null)
			return false;
		
		// first index from which the existing controllers no longer match the new packets
		int ishift = -1;
		// Indices 0 and 1 are fixed, so matching starts at 2.
		for (int i = 2; i < mACModelsList.size(); i++)
		{
			if (i >= packetGroup.length)
			{
				ishift = i;
				break;
			}
			ACBaseModelController controller = mACModelsList.get(i);
			int componentId = getACPacketComponentCore(packetGroup[i]);
			if (componentId != controller.mTypeId)
			{
				ishift = i;
				break;
			}
		}

		// ishift is still -1 when every existing controller matches; otherwise it is 2 or more.
		// Example: types A,B at 2,3 and packets A,C,D at 2..4 give ishift 3, which removes index 3
		// and then creates controllers 3 and 4.
		if (ishift > 0)
		{
			// Removes from the end so the remaining indices stay valid while the fragment rebuilds
			// tabs.
			for (int i = mACModelsList.size() - 1; i >= ishift; i--)
			{
				ACBaseModelController controller = mACModelsList.get(i);
				deleteNativeACModelCore(controller);
				mACModelsList.remove(i);
                if (mFragment != null)
                {
                    mFragment.rebuildTabs(i, controller.mTabName);
                }
			}
		}

		for (int i = mACModelsList.size(); i < packetGroup.length; i++)
		{
			ACBaseModelController controller = ACBaseModelController.createComponentFromPacket(this, packetGroup[i]);
			mACModelsList.add(controller);
			if (mFragment != null)
            {
                mFragment.addTabForController(i);
            }
		}
		// Every packet is released, including those used only for comparison.
		for (int i = 0; i < packetGroup.length; i++)
			releaseACPacketCore(packetGroup[i]);

		// Clears every controller except the service group before the new run starts.
		clearACs(false);
        mModel.startATCore(atRecord.command, atRecord.packetId, getSession());
        return true;
	}

    public void doStopComponent()
    {
        mModel.stopATCore(getSession());
    }

    protected void updateFragment()
    {
    }
    public boolean isSaveAvailable()
    {
        for (int i = 0; i < mACModelsList.size(); i++)
        {
            ACBaseModelController model = mACModelsList.get(i);
            if (model.isSaveSupported() == true)
                return true;
        }
        return false;
    }
    public boolean isClearAvailable()
    {
        for (int i = 0; i < mACModelsList.size(); i++)
        {
            ACBaseModelController model = mACModelsList.get(i);
            if (model.isClearSupported() == true)
                return true;
        }
        return false;
    }
    
	/**
	 * The clear packet is not released here, just as in the update branch of
	 * routeToComponentFromCore.
	 */
	public void clearACs(boolean all)
	{
		for (int i = 0; i < mACModelsList.size(); i++)
		{
			if (all == false && i < 1)
				continue;
			long packetId = createACPacketCore(0, ACBaseModelController.PACKET_CLEAR, 0);
			ACBaseModelController controller = mACModelsList.get(i);
			controller.updateWithPacket(ACBaseModelController.PACKET_CLEAR, packetId);
			if (mFragment != null)
				mFragment.onControllerUpdated(i);
		}
	}

    /**
     * Packet type 21 appends a controller, 23 removes the one at componentType (never 0 or 1), 22
     * selects a tab, and any other type goes to the controller at componentType. Only that last
     * branch keeps the packet unreleased.
     */
    public void routeToComponentFromCore(int packetType, long packetId)
    {
		if (packetId == 0L)
			return;
		
		int componentType = getACPacketComponentCore(packetId);

		if (packetType == 21)
		{
            ACBaseModelController controller = ACBaseModelController.createComponentFromPacket(this, packetId);
			mACModelsList.add(controller);
			if (mFragment != null)
			{
				mFragment.addTabForController(mACModelsList.size() - 1);
			}
		}
		else if (packetType == 23)
		{
			if (componentType >= 2 && componentType < mACModelsList.size())
			{
				ACBaseModelController controller = mACModelsList.get(componentType);
				deleteNativeACModelCore(controller);
				mACModelsList.remove(componentType);
                if (mFragment != null)
                {
                    mFragment.rebuildTabs(componentType, controller.mTabName);
                }
			}
		}
		else if (packetType == 22)
		{
			if (mFragment != null)
            {
                mFragment.selectTab(componentType, true);
            }
		}
		else if (componentType >= 0 && componentType < mACModelsList.size())
		{
			ACBaseModelController controller = mACModelsList.get(componentType);
			controller.updateWithPacket(packetType, packetId);
			if (mFragment != null)
				mFragment.onControllerUpdated(componentType);
			return;
		}
		
		releaseACPacketCore(packetId);
    }
    /**
     * Does nothing when there are no controllers.
     */
    public void addToACLog(int loggerPacketType, int id)
    {
        if(mACModelsList.isEmpty() == false)
        {
            ACBaseModelController acModel = mACModelsList.get(0);
            if(acModel != null)
                addToACLogCore(acModel, acModel.mNativeId, loggerPacketType, id);
        }
    }

	public void onATStopped()
	{
		mbAT = false;
	}
    /**
     * A record joins the last group only if that group's first record has the same group name;
     * groups A,A,B,A give three lists [A,A],[B],[A].
     */
    public void addATRecordFromCore(String title, String group, String value, long packetId, long cmdId, boolean canBeStart)
    {
        ArrayList<ATRecord> currentGroup = null;
        ATRecord newRecord = new ATRecord();
        
        newRecord.title = title;
        newRecord.group = group;
        newRecord.text = value;
        newRecord.packetId = packetId;
        newRecord.command = cmdId;
        newRecord.enabled = canBeStart;

        if (mATList.isEmpty() == false)
        {
            currentGroup = mATList.get(mATList.size() - 1);
            if (currentGroup.isEmpty() == false && currentGroup.get(0).group.equals(newRecord.group) == false)
            {
                currentGroup = null;
            }
        }
        if (currentGroup != null)
        {
            currentGroup.add(newRecord);
        }
        else
        {
            currentGroup = new ArrayList<ATRecord>();
            currentGroup.add(newRecord);
            mATList.add(currentGroup);
        }

        this.updateFragment();
    }
	public void updateToolbarState()
	{
        if (mFragment != null)
            mFragment.invalidateMenu();
	}
    /**
     * Returns null for a null record, a packetId of 0, or any native result other than 1;
     * otherwise it forces formatted-text type with a single OK button.
     */
    public FSGUIEvent prepareStartMessageEvent(ATRecord record)
    {
        if ((record == null) || 
            (record.packetId == 0))
            return null;
            
        FSGUIEvent msgEvent = new FSGUIEvent();
        if (prepareStartMessageEventCore(record.packetId, msgEvent) != 1)
            return null;
        
        msgEvent.mType = FSGUIEvent.F_TYPE_TEXT_FORMATTED;
        msgEvent.mButtons = FSGUIEvent.F_BUTTON_OK;
        
        return msgEvent;
    }

	public native long createACPacketCore(int arrayId, int packetType, int component);
	public native int getACPacketComponentCore(long packetId);
	public native int createNativeACModelCore(ACBaseModelController model, long initialPacketId);
	public native void deleteNativeACModelCore(ACBaseModelController model);
	public native long[] getGCPacketIdsCore(ACBaseModelController serviceGroupModel, long serviceGroupModelId, long packetId);
	public native int updateUpdWithPacketCore(ACBaseModelController model, long nativeModelId, long packetId);
	public native int updateAddWithPacketCore(ACBaseModelController model, long nativeModelId, long packetId);
	public native void releaseACPacketCore(long packetId);
    public native void addToACLogCore(ACBaseModelController acModel, long nativeIdModel, int loggerPacketType, int id);

    public native int prepareStartMessageEventCore(long packetId, FSGUIEvent msgEvent);
	public native int getSessionService();
	public native int getSessionTest();
}

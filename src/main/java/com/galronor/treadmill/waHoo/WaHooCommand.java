/*
 * Collects the numeric codes used to build and interpret messages: four int codes, single framing
 * bytes, and byte codes laid out as a group value followed by the sub-codes valid inside that
 * group. Sub-code values repeat across groups, and 0x01 alone appears under many of them, so a
 * sub-code identifies an operation only together with its group byte. The class holds only
 * constants and no state. Several codes are 0x80 or above, and the (byte) cast stores them as
 * negative Java bytes, which matters whenever they are compared with values held as ints.
 */
package com.galronor.treadmill.waHoo;

public class WaHooCommand {
    /**
     * These four are ints from 34001 to 34004, outside any byte value, so they can never equal one
     * of the byte codes below.
     */
    public static final int WaHOO_BLE_BROADCAST=34001;
    public static final int WaHOO_BLE_CONNECT_STATE=34002;
    public static final int WAHOO_PING_TIME_OUT=34003;
    public static final int WAHOO_PING_SUCCESS=34004;
    /**
     * Zero is the only result byte given a name here; no other result value has a constant.
     */
    public static final byte WaHoo_Result_OK=0x00;
    /**
     * STX 0x02, ETX 0x03 and DEL 0x10 are single bytes that share values with other codes. DEL
     * equals Ble_Control_Cmd, and STX equals several sub-codes, so a byte's meaning cannot be told
     * from its value alone.
     */
    public static final byte WaHOO_STX = (byte) 0x02;
    public static final byte WaHOO_ETX = (byte) 0x03;
    public static final byte WaHOO_DEL = (byte) 0x10;

    /**
     * The two service id bytes are kept separate, and no combined constant is declared, so any
     * code that joins them must choose their order.
     */
    public static final byte BLE_SERVICE_ID_1 = (byte) 0x0D;
    public static final byte BLE_SERVICE_ID_2 = (byte) 0x18;

    //Equipment type
    public static final byte Equipment_Type_UnKnow = (byte) 0x00;
    /**
     * Equipment type codes run from 0x00 for unknown to 0x08 without gaps. The later ones carry a
     * WaHOO_ prefix but belong to the same set.
     */
    public static final byte Equipment_Type_Treadmill = (byte) 0x01;
    public static final byte Equipment_Type_Bike = (byte) 0x02;
    public static final byte Equipment_Type_Stepper = (byte) 0x03;
    public static final byte WaHOO_Equipment_Type_StepMill = (byte) 0x04;
    public static final byte WaHOO_Equipment_Type_CorssTrainer = (byte) 0x05;
    public static final byte WaHOO_Equipment_Type_TotalBodyTrainer = (byte) 0x06;
    public static final byte WaHOO_Equipment_Type_TreadClimber = (byte) 0x07;
    public static final byte WaHOO_Equipment_Type_Rower = (byte) 0x08;

    //Equipment State
    public static final byte Equipment_State_UnKnow = (byte) 0x00;
    /**
     * Equipment states fall into a low run from 0x00 to 0x03 and an in-use run from 0x0A to 0x14.
     * Values 0x04 to 0x09 are unassigned here, and Finished sits apart at 0x80.
     */
    public static final byte Equipment_State_Idle = (byte) 0x01;
    public static final byte Equipment_State_PausedOrStop = (byte) 0x02;
    public static final byte Equipment_State_StopBySafetyKey = (byte) 0x03;
    public static final byte Equipment_State_In_User = (byte) 0x0A;
    public static final byte Equipment_State_In_User_WarmingUp = (byte) 0x0B;
    public static final byte Equipment_State_In_User_LowIntensity = (byte) 0x0C;
    public static final byte Equipment_State_In_User_HighIntensity = (byte) 0x0D;
    public static final byte Equipment_State_In_User_Recovery = (byte) 0x0E;
    public static final byte Equipment_State_In_User_Isometric = (byte) 0x0F;
    public static final byte Equipment_State_In_User_HeartRateControl = (byte) 0x10;
    public static final byte Equipment_State_In_User_FitnessTest = (byte) 0x11;
    public static final byte Equipment_State_In_User_CoolDown = (byte) 0x12;
    public static final byte Equipment_State_In_User_WattControl = (byte) 0x13;
    public static final byte Equipment_State_In_User_QuickStart = (byte) 0x14;
    /**
     * The cast makes this -128 as a Java byte. Comparing it with an int such as 128 from a stream
     * read fails unless the int is cast to byte or the constant is masked with 0xFF.
     */
    public static final byte Equipment_State_Finished = (byte) 0x80;

    /**
     * 0x81 is System_Cmd 0x01 with 0x80 added, and so -127 as a byte. The same +0x80 gap links
     * Ble_Control_Cmd 0x10 to 0x90, Bluetooth_Receiver_Cmd 0x13 to 0x93, ANT_Receiver_Cmd 0x22 to
     * 0xA2 and GymConnect_Cmd 0x60 to 0xE0.
     */
    public static final byte System_Event = (byte) 0x81;
    public static final byte System_Event_Power_Up = (byte) 0x01;
    public static final byte System_Event_Shut_Down = (byte) 0x02;

    /**
     * System command sub-codes run 0x01 to 0x04, then 0x30 is declared before 0x20. The radio test
     * pair 0xE0 and 0xE1 become negative bytes.
     */
    public static final byte System_Cmd = (byte) 0x01;
    public static final byte System_Cmd_Ping = (byte) 0x01;
    public static final byte System_Cmd_Shut_Down = (byte) 0x02;
    public static final byte System_Cmd_Get_Gem_Ver = (byte) 0x03;
    public static final byte System_Cmd_Restart = (byte) 0x04;
    public static final byte System_Cmd_Configure_Baud_Rate = (byte) 0x30;
    public static final byte System_Cmd_Disable_GEM_HCI_Interface = (byte) 0x20;
    public static final byte System_Cmd_Start_Radio_Test = (byte) 0xE0;
    public static final byte System_Cmd_Stop_Radio_Test = (byte) 0xE1;

    /**
     * 0x90 is -112 as a Java byte. Its sub-codes run 0x01 to 0x04, with the v1 connected event at
     * 0x02 and the other connected event at 0x04.
     */
    public static final byte Ble_Control_Event = (byte) 0x90;
    public static final byte Ble_Ctrl_Event_Advertising_TimeOut = (byte) 0x01;
    public static final byte Ble_Ctrl_Event_Central_Connected_Event_v1 = (byte) 0x02;
    public static final byte Ble_Ctrl_Event_Central_Disconnected = (byte) 0x03;
    public static final byte Ble_Ctrl_Event_Central_Connected = (byte) 0x04;

    /**
     * These control command sub-codes 0x01 to 0x04 reuse the values of the event sub-codes under
     * 0x90 and are told apart only by the group byte.
     */
    public static final byte Ble_Control_Cmd = (byte) 0x10;
    public static final byte Ble_Ctrl_Cmd_Start_Advertising = (byte) 0x01;
    public static final byte Ble_Ctrl_Cmd_Stop_Advertising = (byte) 0x02;
    public static final byte Ble_Ctrl_Cmd_Get_State = (byte) 0x03;
    public static final byte Ble_Ctrl_Cmd_DisConnect_Central = (byte) 0x04;

    /**
     * Config sub-codes come in pairs, Get on an odd value and Set on the next even one, from
     * device name at 0x01 and 0x02 to connection interval at 0x09 and 0x0A.
     */
    public static final byte Ble_Config_Cmd = (byte) 0x11;
    public static final byte Ble_Config_Get_Device_name = (byte) 0x01;
    public static final byte Ble_Config_Set_Device_name = (byte) 0x02;
    public static final byte Ble_Config_Get_Advertising_RateAndTime = (byte) 0x03;
    public static final byte Ble_Config_Set_Advertising_RateAndTime = (byte) 0x04;
    public static final byte Ble_Config_Get_Device_Address = (byte) 0x05;
    public static final byte Ble_Config_Set_Device_Address = (byte) 0x06;
    public static final byte Ble_Config_Get_Radio_Transmit_Power = (byte) 0x07;
    public static final byte Ble_Config_Set_Radio_Transmit_Power = (byte) 0x08;
    public static final byte Ble_Config_Get_Connection_Interval  = (byte) 0x09;
    public static final byte Ble_Config_Set_Connection_Interval  = (byte) 0x0A;

    /**
     * This group byte is declared with no sub-codes directly beside it.
     */
    public static final byte Bluetooth_Service_Cmd = (byte) 0x12;

    /**
     * Receiver event 0x93 is -109 as a byte. It has no sub-code 0x01, and its last two jump to
     * 0x21 and 0x40. The ANT receiver event uses the same values for the matching names.
     */
    public static final byte Bluetooth_Receiver_Event = (byte) 0x93;
    public static final byte Ble_Rec_Event_Discovery_Timeout = (byte) 0x02;
    public static final byte Ble_Rec_Event_Device_Connected = (byte) 0x03;
    public static final byte Ble_Rec_Event_Connect_Device_Timeout = (byte) 0x04;
    public static final byte Ble_Rec_Event_Device_Disconnected = (byte) 0x05;
    public static final byte Ble_Rec_Event_Device_Discovered = (byte) 0x06;
    public static final byte Ble_Rec_Event_Connected_Device_Battery_Status_Updated = (byte) 0x21;
    public static final byte Ble_Rec_Event_Device_Connected_Heart_Rate_Monitor_Data = (byte) 0x40;

    /**
     * These receiver command sub-codes 0x01 to 0x04 are numbered the same as the ANT_Receiver_Cmd
     * sub-codes.
     */
    public static final byte Bluetooth_Receiver_Cmd = (byte) 0x13;
    public static final byte Ble_Rec_Cmd_Start_Discovery=(byte) 0x01;
    public static final byte Ble_Rec_Cmd_Stop_Discovery =(byte) 0x02;
    public static final byte Ble_Rec_Cmd_Connect_Device =(byte) 0x03;
    public static final byte Ble_Rec_Cmd_Disconnect_Device =(byte) 0x04;

    /**
     * The Ble_Ser_ codes follow the odd Get, even Set pairing across seven pairs from 0x01 to
     * 0x0E.
     */
    public static final byte Ble_Ser_Get_Manufacturer_Name_String = (byte) 0x01;
    public static final byte Ble_Ser_Set_Manufacturer_Name_String = (byte) 0x02;
    public static final byte Ble_Ser_Get_Model_Number_String = (byte) 0x03;
    public static final byte Ble_Ser_Set_Model_Number_String = (byte) 0x04;
    public static final byte Ble_Ser_Get_Serial_Number_String = (byte) 0x05;
    public static final byte Ble_Ser_Set_Serial_Number_String = (byte) 0x06;
    public static final byte Ble_Ser_Get_Hardware_Revision_String = (byte) 0x07;
    public static final byte Ble_Ser_Set_Hardware_Revision_String = (byte) 0x08;
    public static final byte Ble_Ser_Get_Firmware_Revision_String = (byte) 0x09;
    public static final byte Ble_Ser_Set_Firmware_Revision_String = (byte) 0x0A;
    public static final byte Ble_Ser_Get_Battery_Service_Include = (byte) 0x0B;
    public static final byte Ble_Ser_Set_Battery_Service_Include = (byte) 0x0C;
    public static final byte Ble_Ser_Get_Reported_Battery_Level = (byte) 0x0D;
    public static final byte Ble_Ser_Set_Reported_Battery_Level = (byte) 0x0E;

    /**
     * Set 0x02 is declared before Get 0x01, the reverse of the usual order, so take the values
     * from the constants and not from their position in the source.
     */
    public static final byte ANT_Control_Cmd = (byte) 0x20;
    public static final byte ANT_Ctrl_Cmd_Set_Profile_Enabled = (byte) 0x02;
    public static final byte ANT_Ctrl_Cmd_Get_Profile_Enabled = (byte) 0x01;

    /**
     * 0xA2 is -94 as a Java byte.
     */
    public static final byte ANT_Receiver_Event = (byte) 0xA2;

    public static final byte ANT_Rec_Event_Discovery_Timeout = (byte) 0x02;
    public static final byte ANT_Rec_Event_Device_Connected = (byte) 0x03;
    public static final byte ANT_Rec_Event_Connect_Device_Timeout = (byte) 0x04;
    public static final byte ANT_Rec_Event_Device_Disconnected = (byte) 0x05;
    public static final byte ANT_Rec_Event_Device_Discovered = (byte) 0x06;
    /**
     * The v1 discovery event uses 0x01, a value that the BLE receiver event set does not use,
     * while 0x06 remains the other discovered event.
     */
    public static final byte ANT_Rec_Event_Device_Discovered_v1 = (byte) 0x01;
    public static final byte ANT_Rec_Event_Connected_Device_Battery_Status_Updated = (byte) 0x21;
    public static final byte ANT_Rec_Event_Connected_Device_Serial_Number_Updated  = (byte) 0x20;
    public static final byte ANT_Rec_Event_Connected_Device_Heart_Rate_Monitor_Data  = (byte) 0x40;

    public static final byte ANT_Receiver_Cmd = (byte) 0x22;
    public static final byte ANT_Rec_Cmd_Start_Discovery = (byte) 0x01;
    public static final byte ANT_Rec_Cmd_Stop_Discovery = (byte) 0x02;
    public static final byte ANT_Rec_Cmd_Connect_Device = (byte) 0x03;
    public static final byte ANT_Rec_Cmd_Disconnect_Device = (byte) 0x04;

    /**
     * ANT config keeps the odd Get, even Set pairing across eight pairs, 0x01 to 0x10.
     */
    public static final byte ANT_Config_Cmd = (byte) 0x21;
    public static final byte ANT_Config_Get_Device_Number = (byte) 0x01;
    public static final byte ANT_Config_Set_Device_Number = (byte) 0x02;
    public static final byte ANT_Config_Get_Radio_Transmit_Power = (byte) 0x03;
    public static final byte ANT_Config_Set_Radio_Transmit_Power = (byte) 0x04;
    public static final byte ANT_Config_Get_Reported_Battery_Level = (byte) 0x05;
    public static final byte ANT_Config_Set_Reported_Battery_Level = (byte) 0x06;
    public static final byte ANT_Config_Get_Hardware_Ver = (byte) 0x07;
    public static final byte ANT_Config_Set_Hardware_Ver = (byte) 0x08;
    public static final byte ANT_Config_Get_Manufacturer_Identifier = (byte) 0x09;
    public static final byte ANT_Config_Set_Manufacturer_Identifier = (byte) 0x0A;
    public static final byte ANT_Config_Get_Model_Number = (byte) 0x0B;
    public static final byte ANT_Config_Set_Model_Number = (byte) 0x0C;
    public static final byte ANT_Config_Get_Software_Ver = (byte) 0x0D;
    public static final byte ANT_Config_Set_Software_Ver = (byte) 0x0E;
    public static final byte ANT_Config_Get_Serial_Number = (byte) 0x0F;
    public static final byte ANT_Config_Set_Serial_Number = (byte) 0x10;

    /**
     * 0x78 fits in a signed byte, so no cast is needed and the value stays positive.
     */
    public final static byte ANT_Profile_ID=0x78;

    public static final byte HardWare = (byte) 0x02;
    public static final byte HardWare_Get_Pin_IO = (byte) 0x02;
    public static final byte HardWare_Set_Pin_IO = (byte) 0x02;

    /**
     * WaHoo Data Type
     */
    public static final byte Workout_Data_Elapsed_Workout_Time = (byte) 0x00;
    /**
     * Workout data type codes run without gaps from 0x00 for elapsed time to 0x1C for average
     * cadence, 29 values in all. Each one fits in a byte without the cast changing its sign.
     */
    public static final byte Workout_Data_Elapsed_Remaining_Workout_time = (byte) 0x01;
    public static final byte Workout_Data_Heart_Rate = (byte) 0x02;
    public static final byte Workout_Data_Level_Intensity = (byte) 0x03;
    public static final byte Workout_Data_Resistance_Setting = (byte) 0x04;
    public static final byte Workout_Data_Speed = (byte) 0x05;
    public static final byte Workout_Data_Cadence = (byte) 0x06;
    public static final byte Workout_Data_Cumulative_Movements_Count = (byte) 0x07;
    public static final byte Workout_Data_Cumulative_Horizontal_Distance = (byte) 0x08;
    public static final byte Workout_Data_Cumulative_Vertical_Distance = (byte) 0x09;
    public static final byte Workout_Data_Cumulative_Vertical_Negative = (byte) 0x0A;
    public static final byte Workout_Data_Cumulative_Energy = (byte) 0x0B;
    public static final byte Workout_Data_Energy_Rate = (byte) 0x0C;
    public static final byte Workout_Data_METs = (byte) 0x0D;
    public static final byte Workout_Data_Power = (byte) 0x0E;
    public static final byte Workout_Data_Torque = (byte) 0x0F;
    public static final byte Workout_Data_Gear = (byte) 0x10;
    public static final byte Workout_Data_Grade = (byte) 0x11;
    public static final byte Workout_Data_Ramp_Angle = (byte) 0x12;
    public static final byte Workout_Data_Floor_Rate = (byte) 0x13;
    public static final byte Workout_Data_Cumulative_Floors = (byte) 0x14;
    public static final byte Workout_Data_Cumulative_Laps = (byte) 0x15;
    public static final byte Workout_Data_Movement_Length = (byte) 0x16;
    /**
     * Pace 0x17 and average pace 0x18 are separate types, and so are power 0x0E and average power
     * 0x1B, as well as cadence 0x06 and average cadence 0x1C.
     */
    public static final byte Workout_Data_Pace = (byte) 0x17;
    public static final byte Workout_Data_Average_Pace = (byte) 0x18;
    public static final byte Workout_Data_Force = (byte) 0x19;
    public static final byte Workout_Data_Signed_Level = (byte) 0x1A;
    public static final byte Workout_Data_Average_Power = (byte) 0x1B;
    public static final byte Workout_Data_Average_Cadence = (byte) 0x1C;

    /**
     * GymConnect Event
     */
    public static final byte GymConnect_Event = (byte) 0xE0;
    /**
     * GymConnect event 0xE0 is -32 as a Java byte. Its sub-codes fall in three runs: 0x01 to 0x03,
     * 0x40 to 0x45, and 0x52 to 0x53.
     */
    public static final byte Gym_Event_Heart_Rate_Value_Received = (byte) 0x01;
    public static final byte Gym_Event_Cadence_Value_Received = (byte) 0x02;
    public static final byte Gym_Event_User_Information_Received = (byte) 0x03;
    public static final byte Gym_Event_Request_Supported_Upload_Item_Types = (byte) 0x40;
    public static final byte Gym_Event_Begin_Upload = (byte) 0x41;
    public static final byte Gym_Event_Upload_Chunk = (byte) 0x42;
    public static final byte Gym_Event_Finish_Upload = (byte) 0x43;
    public static final byte Gym_Event_Cancel_Upload = (byte) 0x44;
    public static final byte Gym_Event_Request_Upload_Processing_and_Issues = (byte) 0x45;
    public static final byte Gym_Event_Equipment_Control = (byte) 0x52;
    public static final byte Gym_Event_Equipment_Control_Response_Message = (byte) 0x53;

    /**
     * GymConnect Command
     */
    public static final byte GymConnect_Cmd = (byte) 0x60;
    /**
     * GymConnect command sub-codes again pair an odd Get with an even Set, from 0x01 to 0x06.
     */
    public static final byte Gym_Cmd_Get_Equipment_Type = (byte) 0x01;
    public static final byte Gym_Cmd_Set_Equipment_Type = (byte) 0x02;
    public static final byte Gym_Cmd_Get_Equipment_State = (byte) 0x03;
    public static final byte Gym_Cmd_Set_Equipment_State = (byte) 0x04;
    public static final byte Gym_Cmd_Get_Equipment_Workout_Program_name = (byte) 0x05;
    public static final byte Gym_Cmd_Set_Equipment_Workout_Program_name = (byte) 0x06;

    /**
     * The workout data update codes fill 0x20 to 0x23, and the 0x21 code is declared before 0x20.
     * The additional options pair at 0x24 and 0x25 puts Get on the even value, unlike the pairs
     * above.
     */
    public static final byte Gym_Cmd_Set_Workout_Data_filed = (byte) 0x21;
    public static final byte Gym_Cmd_Being_Workout_Data_Update = (byte) 0x20;
    public static final byte Gym_Cmd_Finish_Workout_Data_Update = (byte) 0x22;
    public static final byte Gym_Cmd_Update_Workout_Data = (byte) 0x23;
    public static final byte Gym_Cmd_Get_GymConnect_Additional_Options = (byte) 0x24;
    public static final byte Gym_Cmd_Set_GymConnect_Additional_Options = (byte) 0x25;
    public static final byte Gym_Cmd_Set_Fitness_Equipment_Control_Features = (byte) 0x50;


    /**
     * These notify codes 0x40 to 0x46 overlap the upload event values 0x40 to 0x45 in the
     * GymConnect_Event set. Their names line up only for 0x40 to 0x44, since 0x45 here is the
     * error notice and processing moves to 0x46.
     */
    public static final byte Gym_Cmd_Notify_Supported_Upload_Item_Types_Message = (byte) 0x40;
    public static final byte Gym_Cmd_Notify_Begin_Upload_Received_Message = (byte) 0x41;
    public static final byte Gym_Cmd_Notify_Upload_Chunk_Received_Message = (byte) 0x42;
    public static final byte Gym_Cmd_Notify_Finish_Upload_Received_Message = (byte) 0x43;
    public static final byte Gym_Cmd_Notify_Cancel_Upload_Received_Message = (byte) 0x44;
    public static final byte Gym_Cmd_Notify_Upload_Error_Message = (byte) 0x45;
    public static final byte Gym_Cmd_Notify_Upload_Processing_and_Issues_Message = (byte) 0x46;

}

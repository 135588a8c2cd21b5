/* Stand-in for Baidu's push library libbdpush_V1_0.so: SysbsWebService loads it by name. The push
 * service itself stands in stubs/java (com.baidu.android.pushservice.PushManager). */

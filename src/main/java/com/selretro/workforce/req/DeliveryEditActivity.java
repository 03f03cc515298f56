package com.selretro.workforce.req;

public class DeliveryEditActivity extends com.selretro.workforce.StdActivity {
}

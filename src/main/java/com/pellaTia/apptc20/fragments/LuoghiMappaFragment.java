package com.pellaTia.apptc20.fragments;

/** La mappa di un luogo: l'immagine plan_URL con il punto plan_centerX, plan_centerY. */
public class LuoghiMappaFragment extends PlanFragment {
}

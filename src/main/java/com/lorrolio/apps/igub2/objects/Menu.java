package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Menu implements Serializable {
    /**
     * The constructor never sets type_menu, so it stays 0 unless assigned afterwards.
     */
    public int type_menu;
    public int id_module;               // id del modulo.
    public String identifier;           // identificador del modulo
    public String image;                // imagen para mostrar
    public int type;                    // tipo de modulo
    /**
     * When built in User.createMenu_iGuB2, enabled, offer and beta are true only where the Module
     * int equals 1.
     */
    public boolean enabled;             // si el modulo esta habilitado
    public String title;                // titulo del modulo
    /**
     * Filled from Module.getExpired_at(), in the same units as that value.
     */
    public long caducidad;              // contiene la fecha de caducidad del modulo
    public boolean offer;               // si el modulo esta en oferta
    public boolean beta;                // betatesters o usuario general
    public int requied_bonus;           // bonos requeridos
    public int delivered_hours;         // contiene las horas a entregar para cada modulo
    public String content;
    /**
     * content may be null, since Module's full constructor never sets it.
     */
    public Menu(int id_module, String identifier, String image, int type, boolean enabled, String title, long caducidad,
                boolean offer, boolean beta, int requied_bonus, int delivered_hours, String content) {
        this.id_module = id_module;
        this.identifier = identifier;
        this.image = image;
        this.type = type;
        this.enabled = enabled;
        this.title = title;
        this.caducidad = caducidad;
        this.offer = offer;
        this.beta = beta;
        this.requied_bonus = requied_bonus;
        this.delivered_hours = delivered_hours;
        this.content = content;
    }

}

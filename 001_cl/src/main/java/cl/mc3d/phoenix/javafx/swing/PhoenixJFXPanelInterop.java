package cl.mc3d.phoenix.javafx.swing;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;

import javafx.embed.swing.JFXPanel;

/**
 * Utilidades de bajo nivel para interactuar con AWT sin depender en tiempo de
 * compilacion de clases internas del JDK.
 *
 * <p>Las clases internas se identifican por nombre y los metodos del Toolkit
 * se invocan por reflexion; si no existen, la llamada simplemente se
 * ignora.</p>
 */
public final class PhoenixJFXPanelInterop
{
    /**
     * Mascara AWT para eventos de grab/ungrab.
     */
    private static final long GRAB_EVENT_MASK = 0x80000000L;

    /**
     * Constructor privado. La clase debe usarse como utilitaria.
     */
    private PhoenixJFXPanelInterop()
    {
        // Utilidades estaticas.
    }

    /**
     * Publica un evento AWT en la cola de eventos del sistema.
     *
     * @param panel Componente asociado al evento.
     * @param event Evento AWT original.
     */
    public static void postEvent(final JFXPanel panel,
                                 final AWTEvent event)
    {
        if (event == null)
        {
            return;
        }

        try
        {
            // The event goes to the queue of the current default toolkit and is dispatched later,
            // not synchronously.
            final EventQueue queue =
                Toolkit.getDefaultToolkit().getSystemEventQueue();

            queue.postEvent(event);
        }
        catch (final Throwable throwable)
        {
            // Any failure is printed to stderr and swallowed. The caller never sees an error from
            // posting.
            System.err.println("[PhoenixFX] PhoenixJFXPanelInterop.postEvent ignored: " + throwable);
        }
    }

    /**
     * Detecta un evento UngrabEvent sin usar {@code instanceof} sobre una clase
     * interna; compara los nombres de la jerarquia de clases del evento.
     *
     * @param event Evento recibido por el panel.
     * @return true si la cadena de superclases contiene {@code sun.awt.UngrabEvent}.
     */
    public static boolean isUngrabEvent(final AWTEvent event)
    {
        if (event == null)
        {
            return false;
        }

        // Every class up to Object is checked by name, so subclasses of the UngrabEvent class also
        // match.
        Class<?> cls = event.getClass();

        while (cls != null)
        {
            if ("sun.awt.UngrabEvent".equals(cls.getName()))
            {
                return true;
            }

            cls = cls.getSuperclass();
        }

        return false;
    }

    /**
     * Obtiene la mascara usada para registrar componentes como grabables.
     *
     * @return Mascara AWT de grab/ungrab y eventos de mouse.
     */
    public static long getMask()
    {
        return GRAB_EVENT_MASK |
            AWTEvent.MOUSE_EVENT_MASK;
    }

    /**
     * Invoca {@code grab(Window)} sobre un Toolkit por reflexion.
     */
    public static void grab(final Toolkit toolkit,
                             final Window window)
    {
        invokeToolkitWindowMethod(toolkit, "grab", window);
    }

    /**
     * Invoca {@code ungrab(Window)} sobre un Toolkit por reflexion.
     */
    public static void ungrab(final Toolkit toolkit,
                               final Window window)
    {
        invokeToolkitWindowMethod(toolkit, "ungrab", window);
    }

    private static void invokeToolkitWindowMethod(final Toolkit toolkit,
                                                  final String methodName,
                                                  final Window window)
    {
        // Any null argument makes the call a silent no-op.
        if (toolkit == null || methodName == null || window == null)
        {
            return;
        }

        try
        {
            // getMethod finds only public methods, including inherited ones, and the parameter
            // type must be exactly Window.
            final Method method = toolkit.getClass().getMethod(
                methodName,
                new Class[] { Window.class });

            method.invoke(toolkit, new Object[] { window });
            return;
        }
        catch (final Throwable ignored)
        {
            // Si no hay metodo publico, se busca uno declarado en la jerarquia.
        }

        // Walks declared methods from the concrete toolkit class upward, so a non-public grab or
        // ungrab in any superclass can be found.
        Class<?> cls = toolkit.getClass();

        while (cls != null)
        {
            try
            {
                final Method method = cls.getDeclaredMethod(
                    methodName,
                    new Class[] { Window.class });

                try
                {
                    // If access cannot be granted, the invoke below throws and the catch further
                    // down ends the call silently.
                    method.setAccessible(true);
                }
                catch (final Throwable ignored)
                {
                    // Si setAccessible falla, la invocacion puede fallar y se omite.
                }

                method.invoke(toolkit, new Object[] { window });
                return;
            }
            catch (final NoSuchMethodException ignored)
            {
                // Only a missing method moves the search to the superclass.
                cls = cls.getSuperclass();
            }
            catch (final Throwable ignored)
            {
                // Any other failure, including an exception thrown by the invoked method, stops
                // the search without reporting it.
                return;
            }
        }
    }
}

/*
 * Converts Java objects to and from JSON text by reflection over public getters and setters, using
 * the com.eclipsesource.json library for parsing and printing. Writing runs save, getBytes and
 * serialize: arrays and lists are walked element by element through addToArray, and other objects
 * through the getter entries that getFields returns, recursing for nested values. Reading runs
 * load, fromBytes and deserialize: the target is created with its no-argument constructor, setters
 * are called for the keys present, and getValue converts array elements by the target element
 * class. getFields fills a shared static cache keyed by class name, so each later call for the
 * same class reuses one JsonField array.
 */
package ds.utils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static, and the only state shared between calls is fieldsCache.
 */
public class JsonUtils {
    
    /**
     * Сохранить объект в JSON-файл
     * @param <T> Тип сохраняемого объекта
     * @param obj Сохраняемый объект
     * @param clazz Класс сохраняемого объекта
     * @param file Имя файла
     * @throws IOException 
     */
    public static <T> void save(T obj, Class<? extends T> clazz, Path file) throws IOException
    {
        // getBytes runs before Files.write, so the whole JSON is built in memory first and a
        // serialization failure leaves the file as it was.
        Files.write(file, getBytes(obj, clazz));
    }
    
    /**
     * Получить данные из объекта в виде UTF-8 строки в JSON формате, представленной как массив байт
     * @param <T> Тип сохраняемого объекта
     * @param obj Сохраняемый объект
     * @param clazz Класс сохраняемого объекта
     * @throws IOException 
     */
    public static <T> byte[] getBytes(T obj, Class<? extends T> clazz) throws IOException
    {
        JsonValue json = serialize(obj, clazz);
        // UTF-8 is the same charset fromBytes decodes with, so bytes from here read back
        // unchanged.
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * Сериализовать объект с использованием рефлексии
     * @param <T> Тип сохраняемого объекта
     * @param obj Сохраняемый объект
     * @param clazz Класс сохраняемого объекта
     * @throws IOException 
     */
    public static <T> JsonValue serialize(T obj, Class<? extends T> clazz) throws IOException
    {
        JsonValue json;
        
        // A null root becomes JSON null without touching clazz.
        if (obj == null)
        {
            json = Json.NULL;
        }
        else
        {
            // The branch is chosen by clazz, the declared class passed in, while array and list
            // elements are typed by their own runtime class in addToArray.
            if (clazz.isArray() || List.class.isAssignableFrom(clazz))
            {
                JsonArray jsarr = new JsonArray();
                
                if (clazz.isArray())
                {
                    // java.lang.reflect.Array handles primitive arrays too: for int[] {1, 2},
                    // Array.get returns Integer 1 and Integer 2, which addToArray writes as
                    // numbers.
                    int length = Array.getLength(obj);
                    
                    for (int i = 0; i < length; i++)
                    {
                        Object item = Array.get(obj, i);
                        
                        addToArray(item, jsarr);
                    }
                }
                else
                {
                    List list = (List)obj;
                    
                    for (Object item : list)
                    {
                        addToArray(item, jsarr);
                    }
                }
                
                json = jsarr;
            }
            else
            {
                // The cached array mixes getter and setter entries; only GET entries are used on
                // this path.
                JsonField[] fields = getFields(clazz);
                
                JsonObject jsobj = new JsonObject();
                
                for (JsonField field : fields)
                {
                    if (field.mode == JsonField.GET)
                    {
                        try
                        {
                            // A getter that throws surfaces as InvocationTargetException and is
                            // rewrapped below as IOException.
                            Object value = field.access.invoke(obj);

                            // A null-valued property is left out of the object rather than written
                            // as null, so reading it back never calls its setter and the
                            // constructor default remains.
                            if (value != null)
                            {
                                // field.type comes from the declared return class, so a getter
                                // returning int or Integer both reach INT, and the cast unboxes
                                // the value from invoke.
                                switch (field.type)
                                {
                                    case JsonField.BOOLEAN:
                                        jsobj.add(field.name, (boolean)value);
                                        break;

                                    case JsonField.BYTE:
                                        jsobj.add(field.name, (byte)value);
                                        break;

                                    case JsonField.SHORT:
                                        jsobj.add(field.name, (short)value);
                                        break;

                                    case JsonField.INT:
                                        jsobj.add(field.name, (int)value);
                                        break;

                                    case JsonField.LONG:
                                        jsobj.add(field.name, (long)value);
                                        break;

                                    case JsonField.FLOAT:
                                        jsobj.add(field.name, (float)value);
                                        break;

                                    case JsonField.DOUBLE:
                                        jsobj.add(field.name, (double)value);
                                        break;

                                    case JsonField.CHAR:
                                        // A char is stored as a one-character string; reading
                                        // takes its first character back.
                                        jsobj.add(field.name, String.valueOf((char)value));
                                        break;

                                    case JsonField.STRING:
                                        jsobj.add(field.name, (String)value);
                                        break;

                                    case JsonField.OTHER:
                                    case JsonField.ARRAY:
                                    case JsonField.LIST:
                                        // Nested values recurse with the declared return class;
                                        // list elements need no generic type on this side because
                                        // addToArray types them at run time.
                                        jsobj.add(field.name, serialize(value, field.clazz));
                                        break;
                                }
                            }
                        }
                        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
                        {
                            // The property name is put in the message so the caller can see which
                            // accessor failed.
                            throw new IOException("Unable to serialize field \"" + field.name + "\"", ex);
                        }
                    }
                }
                
                json = jsobj;
            }
        }
        
        return json;
    }
    
    /**
     * Добавить элемент в JSON-массив, тип определяется по классу элемента
     */
    public static void addToArray(Object item, JsonArray jsarr) throws IOException
    {
        // Items arrive boxed (Array.get boxes primitives), so Integer maps to INT the same way a
        // declared int does. A null item is written as JSON null.
        if (item == null)
        {
            jsarr.add(Json.NULL);
            return;
        }
        // item is always boxed here, so only the wrapper checks in getJsonType can match.
        byte type = getJsonType(item.getClass());

        switch (type)
        {
            case JsonField.BOOLEAN:
                jsarr.add((boolean)item);
                break;

            case JsonField.BYTE:
                jsarr.add((byte)item);
                break;

            case JsonField.SHORT:
                jsarr.add((short)item);
                break;

            case JsonField.INT:
                jsarr.add((int)item);
                break;

            case JsonField.LONG:
                jsarr.add((long)item);
                break;

            case JsonField.FLOAT:
                jsarr.add((float)item);
                break;

            case JsonField.DOUBLE:
                jsarr.add((double)item);
                break;

            case JsonField.CHAR:
                jsarr.add(String.valueOf((char)item));
                break;

            case JsonField.STRING:
                jsarr.add((String)item);
                break;
                    
            case JsonField.OTHER:
            case JsonField.ARRAY:
            case JsonField.LIST:
                // Recursing with the item's own class lets a bean, array or list nested inside an
                // array serialize fully.
                jsarr.add(serialize(item, item.getClass()));
                break;
        }
    }
    
    /**
     * Maps a class to a JsonField code, giving the same code for a primitive and its wrapper; for
     * example Long.class and long.class both give LONG, int[].class gives ARRAY, ArrayList.class
     * gives LIST, and any other class gives OTHER, which is then handled as an object of getters.
     */
    private static byte getJsonType(Class<?> type) 
    {
        byte jstype;
        
        if (type.equals(Boolean.class) || type.equals(boolean.class))
        {
            jstype = JsonField.BOOLEAN;
        }
        else if (type.equals(Byte.class) || type.equals(byte.class))
        {
            jstype = JsonField.BYTE;
        }
        else if (type.equals(Short.class) || type.equals(short.class))
        {
            jstype = JsonField.SHORT;
        }
        else if (type.equals(Integer.class) || type.equals(int.class))
        {
            jstype = JsonField.INT;
        }
        else if (type.equals(Long.class) || type.equals(long.class))
        {
            jstype = JsonField.LONG;
        }
        else if (type.equals(Float.class) || type.equals(float.class))
        {
            jstype = JsonField.FLOAT;
        }
        else if (type.equals(Double.class) || type.equals(double.class))
        {
            jstype = JsonField.DOUBLE;
        }
        else if (type.equals(Character.class) || type.equals(char.class))
        {
            jstype = JsonField.CHAR;
        }
        else if (type.equals(String.class))
        {
            jstype = JsonField.STRING;
        }
        else if (type.isArray())
        {
            jstype = JsonField.ARRAY;
        }
        else if (List.class.isAssignableFrom(type))
        {
            jstype = JsonField.LIST;
        }
        else
        {
            jstype = JsonField.OTHER;
        }
        
        return jstype;
    }
    
    /**
     * Загрузить данные объекта из JSON-файла
     * @param <T> Тип загружаемого объекта
     * @param file Имя файла
     * @param clazz Класс загружаемого объекта
     * @throws IOException 
     */
    public static <T> T load(Path file, Class<T> clazz) throws IOException
    {
        // The whole file is read into memory before parsing.
        byte[] bytes = Files.readAllBytes(file);
        
        return fromBytes(bytes, clazz);
    }
        
    /**
     * Преобразовать байты в UTF-8 строку, содержащую JSON данные, считать данные в объект указанного класса
     * @param <T> Тип загружаемого объекта
     * @param bytes Байты с UTF-8 строки, содержащей JSON данные
     * @param clazz Класс загружаемого объекта
     * @throws IOException 
     */
    public static <T> T fromBytes(byte[] bytes, Class<T> clazz) throws IOException
    {
        // Whatever Json.parse throws on malformed text passes through unwrapped, not as
        // IOException.
        JsonValue json = Json.parse(new String(bytes, StandardCharsets.UTF_8));
        
        return deserialize(json, clazz);
    }
    
    /**
     * Десериализировать данные объекта из JSON строки
     * @param <T> Тип десериализируемого объекта
     * @param json JSON строка
     * @param clazz Класс десериализируемого объекта
     * @throws IOException 
     */
    public static <T> T deserialize(String json, Class<T> clazz) throws IOException
    {
        return deserialize(Json.parse(json), clazz);
    }
    
    public static <T> T deserialize(JsonValue json, Class<T> clazz) throws IOException
    {
        // The cast only selects the three-argument overload; with no element class, a top-level
        // list reads its elements with Object as their target class.
        return deserialize(json, clazz, (Class<T>) null);
    }
    
    /**
     * Десериализировать данные в объект с использованием рефлексии
     * @param <T> Тип десериализируемого объекта
     * @param json JSON данные
     * @param clazz Класс десериализируемого объекта
     * @param genClazz Класс генерика коллекции
     * @throws IOException 
     */
    public static <T> T deserialize(JsonValue json, Class<T> clazz, Class<T> genClazz) throws IOException
    {
        T obj = null;
        
        // Values that are neither arrays nor objects (numbers, strings, booleans) match no branch
        // and also give null; callers handle scalars in their own per-type switches.
        if (json == Json.NULL)
        {
            obj = null;
        }
        else
        if (json.isArray())
        {
            JsonArray jsarr = json.asArray();
            
            if (List.class.isAssignableFrom(clazz))
            {
                try
                {
                    // clazz must be a concrete class with an accessible no-argument constructor; a
                    // declared type of List itself fails here and becomes an IOException.
                    obj = clazz.newInstance();
                }
                catch (InstantiationException | IllegalAccessException ex)
                {
                    throw new IOException("Unable to initialize object", ex);
                }
                
                // genClazz is the first type argument found by getFields; for
                // setNames(ArrayList<String>) it is String, so each element goes through asString.
                Class<?> comp = genClazz != null ? genClazz : Object.class;
                
                int length = jsarr.size();
                
                for (int i = 0; i < length; i++)
                {
                    ((List)obj).add(getValue(jsarr.get(i), comp));
                }
            }
            else
            if (clazz.isArray())
            {
                Class<?> comp = clazz.getComponentType();
                
                int length = jsarr.size();
                
                // With a primitive component this builds, for example, an int[] of jsarr.size()
                // elements, and Array.set unboxes each Integer from getValue.
                obj = (T)Array.newInstance(comp, length);
                            
                for (int i = 0; i < length; i++)
                {
                    Array.set(obj, i, getValue(jsarr.get(i), comp));
                }
            }
            else
            {
                throw new IOException("Incompatible class \"" + clazz.getName() + "\" for a JSON array");
            }
        } 

        else if (json.isObject())
        {
            // A JSON object cannot fill a list or array, so the mismatch is reported instead of
            // building an empty container.
            if (List.class.isAssignableFrom(clazz) || clazz.isArray())
            {
                throw new IOException("Incompatible class \"" + clazz.getName() + "\" for a JSON object");
            }
            
            try
            {
                obj = clazz.newInstance();
            }
            catch (InstantiationException | IllegalAccessException ex)
            {
                throw new IOException("Unable to initialize object", ex);
            }
            
            // This is the same cached array serialize uses; only SET entries are acted on here.
            JsonField[] fields = getFields(clazz);
            
            JsonObject jsobj = json.asObject();
            
            for (JsonField field : fields)
            {
                // Keys missing from the JSON are skipped so constructor defaults stay; a key that
                // is present with JSON null still reaches the switch, and for OTHER, ARRAY and
                // LIST the setter then receives null.
                if (field.mode == JsonField.SET && jsobj.get(field.name) != null)
                {
                    try
                    {
                        switch (field.type)
                        {
                            case JsonField.BOOLEAN:
                                // The fallback values passed to the getters are not reached for
                                // absent keys, because presence is already checked above.
                                field.access.invoke(obj, jsobj.getBoolean(field.name, false));
                                break;

                            case JsonField.BYTE:
                                // Byte and short are read as int and narrowed without a range
                                // check: 300 becomes byte 44, and 70000 becomes short 4464.
                                field.access.invoke(obj, (byte)jsobj.getInt(field.name, 0));
                                break;

                            case JsonField.SHORT:
                                field.access.invoke(obj, (short)jsobj.getInt(field.name, 0));
                                break;

                            case JsonField.INT:
                                field.access.invoke(obj, jsobj.getInt(field.name, 0));
                                break;

                            case JsonField.LONG:
                                field.access.invoke(obj, jsobj.getLong(field.name, 0));
                                break;

                            case JsonField.FLOAT:
                                field.access.invoke(obj, jsobj.getFloat(field.name, 0));
                                break;

                            case JsonField.DOUBLE:
                                field.access.invoke(obj, jsobj.getDouble(field.name, 0));
                                break;

                            case JsonField.CHAR:
                                // Only the first character of the string is used; an empty string
                                // makes charAt throw StringIndexOutOfBoundsException, which the
                                // catch below does not cover.
                                field.access.invoke(obj, jsobj.getString(field.name, "\0").charAt(0));
                                break;

                            case JsonField.STRING:
                                field.access.invoke(obj, jsobj.getString(field.name, ""));
                                break;

                            case JsonField.OTHER:
                            case JsonField.ARRAY:
                                // Arrays need no extra class, since deserialize takes the
                                // component type from field.clazz itself.
                                field.access.invoke(obj, deserialize(jsobj.get(field.name), field.clazz));
                                break;
                                
                            case JsonField.LIST:
                                // The first type argument from the setter's parameter is passed on
                                // so that list elements get typed conversion instead of Object.
                                field.access.invoke(obj, deserialize(jsobj.get(field.name), field.clazz, field.generictype));
                                break;
                        }                        
                    }
                    catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
                    {
                        // The property name is included so the caller can see which setter failed.
                        throw new IOException("Unable to deserialize field \"" + field.name + "\"", ex);
                    }
                }
            }
        }

        return obj;
    }
    
    /**
     * Преобразовать JSON значение в значение указанного класса
     */
    private static Object getValue(JsonValue json, Class clazz) throws IOException
    {
        Object value = null;
        
        // Here the type comes from the target class, unlike addToArray, which uses the value's
        // runtime class. A JSON null goes through deserialize, which gives null.
        byte type = json.isNull() ? JsonField.OTHER : getJsonType(clazz);

        // For example, clazz int.class with JSON 5 gives INT and asInt returns 5, boxed as Integer
        // for Array.set or List.add.
        switch (type)
        {
            case JsonField.BOOLEAN:
                value = json.asBoolean();
                break;

            case JsonField.BYTE:
                value = (byte)json.asInt();
                break;

            case JsonField.SHORT:
                value = (short)json.asInt();
                break;

            case JsonField.INT:
                value = json.asInt();
                break;

            case JsonField.LONG:
                value = json.asLong();
                break;

            case JsonField.FLOAT:
                value = json.asFloat();
                break;

            case JsonField.DOUBLE:
                value = json.asDouble();
                break;

            case JsonField.CHAR:
                // An empty JSON string makes charAt(0) throw StringIndexOutOfBoundsException.
                value = json.asString().charAt(0);
                break;

            case JsonField.STRING:
                value = json.asString();
                break;

            case JsonField.OTHER:
            case JsonField.ARRAY:
            case JsonField.LIST:                        
                // This calls deserialize without an element class, so a list nested inside a list
                // or array reads its own elements with Object as their target class.
                value = deserialize(json, clazz);
                break;
        }
        
        return value;
    }
    
    /**
     * Filled by getFields on the first scan of each class and never cleared; after that, the
     * class's array is returned from here.
     */
    protected static HashMap<String, JsonField[]> fieldsCache = new HashMap<>();
    
    /**
     * Собрать публичные геттеры и сеттеры класса как поля JSON, с кэшированием по имени класса
     */
    protected static JsonField[] getFields(Class clazz)
    {
        JsonField[] fields = fieldsCache.get(clazz.getName());
        
        if (fields == null)
        {
            // getMethods returns public methods only, including inherited ones, so properties
            // declared in superclasses and interfaces are included.
            Method[] methods = clazz.getMethods();

            ArrayList<JsonField> list = new ArrayList<>();

            for (Method method : methods)
            {
                // A getter takes no parameters, returns a value, is not declared by Object (which
                // drops getClass), and is named get… or is…, but only an is… method returning
                // primitive boolean qualifies; isOpen() returning Boolean does not.
                if (method.getParameterCount() == 0 && 
                    !method.getReturnType().equals(void.class) && 
                    !method.getDeclaringClass().equals(Object.class) &&
                    (method.getName().startsWith("get") || 
                     (method.getReturnType().equals(boolean.class) && method.getName().startsWith("is"))))
                {
                    String name = method.getName();

                    // Three characters are cut for get and two for is, then the first letter is
                    // lowercased: getName gives "name", isOpen gives "open", getURL gives "uRL"; a
                    // method named just get or is leaves an empty string, and charAt(0) throws.
                    name = name.substring(name.startsWith("get") ? 3 : 2);
                    name = Character.toLowerCase(name.charAt(0)) + name.substring(1);

                    JsonField field = new JsonField();

                    field.name = name;
                    Class rclazz = method.getReturnType();
                    field.clazz = rclazz;
                    field.type = getJsonType(rclazz);
                    field.mode = JsonField.GET;
                    field.access = method;
                    
                    // For a return type List<String>, this is a ParameterizedType whose first
                    // argument is String.class.
                    Type type = method.getGenericReturnType(); 

                    if (type instanceof ParameterizedType) 
                    {
                        Type[] args = ((ParameterizedType)type).getActualTypeArguments();

                        // Only a plain class is kept as the first type argument. A nested
                        // parameterized type, a wildcard or a type variable leaves it null.
                        if (args.length > 0 && args[0] instanceof Class)
                        {
                            field.generictype = (Class)args[0];
                        }
                    }
                    
                    // A property with both a getter and a setter gets two entries with the same
                    // name, told apart by mode.
                    list.add(field);
                }
                else
                if (method.getParameterCount() == 1 && 
                    !method.getDeclaringClass().equals(Object.class) &&
                    method.getName().startsWith("set"))
                {
                    // setValue gives "value"; a method named just set leaves an empty string, and
                    // charAt(0) throws.
                    String name = method.getName().substring(3);
                    name = Character.toLowerCase(name.charAt(0)) + name.substring(1);

                    JsonField field = new JsonField();

                    field.name = name;
                    // The parameter class decides the conversion used when reading, just as the
                    // return class does for writing.
                    Class pclazz = method.getParameterTypes()[0];
                    field.clazz = pclazz;
                    field.type = getJsonType(pclazz);
                    field.mode = JsonField.SET;
                    field.access = method;
                    
                    // The same first-type-argument extraction as for getters, applied to the
                    // single parameter's generic type.
                    Type[] types = method.getGenericParameterTypes();
                    
                    if (types.length > 0 && types[0] instanceof ParameterizedType) 
                    {
                        Type[] args = ((ParameterizedType)types[0]).getActualTypeArguments();

                        if (args.length > 0 && args[0] instanceof Class)
                        {
                            field.generictype = (Class)args[0];
                        }
                    }
                    
                    list.add(field);
                }
            }

            fields = list.toArray(new JsonField[list.size()]);
            // The key is the class name, matching the lookup at the start of this method.
            fieldsCache.put(clazz.getName(), fields);
        }
        
        return fields;
    }
    
    /**
     * Describes one accessor: name is the JSON key, clazz is the declared return or parameter
     * class, generictype is its first plain-class type argument or null, type is the conversion
     * code, mode says getter or setter, and access is the method invoked.
     */
    protected static class JsonField
    {
        /**
         * These codes are only compared for equality in switches, so OTHER being 127 rather than
         * 11 has no effect on the logic.
         */
        final static byte BOOLEAN = 0;
        final static byte BYTE = 1;
        final static byte SHORT = 2;
        final static byte INT = 3;
        final static byte LONG = 4;
        final static byte FLOAT = 5;
        final static byte DOUBLE = 6;
        final static byte CHAR = 7;
        final static byte STRING = 8;
        final static byte ARRAY = 9;
        final static byte LIST = 10;
        final static byte OTHER = 127;
        
        /**
         * GET marks an entry built from a getter, used when writing; SET marks one built from a
         * setter, used when reading.
         */
        final static byte GET = 0;
        final static byte SET = 1;

        protected String name;
        protected Class clazz;
        protected Class generictype;
        protected byte type;
        protected byte mode;
        
        protected Method access;
    }
}

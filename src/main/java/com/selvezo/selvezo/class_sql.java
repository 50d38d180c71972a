/*
 * Opens or creates a local SQLite database holding a main table. Once main has a user row, it also
 * creates the per-user and shared tables. Per-user table names start with a prefix that
 * tablePrefix builds from the first user value in main. The delt, get, inst and updt helpers each
 * re-read that user, replace the "#@_" marker in the caller's table name or SQL with the prefix,
 * and run the operation on the single connection opened by the constructor.
 */
package com.selvezo.selvezo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class class_sql{
    private SQLiteDatabase db;
    /**
     * The database directory is created first if absent, so openOrCreateDatabase can create the
     * file on a fresh install.
     */
    public class_sql(Context context){
        db=null;
        File f=context.getDatabasePath("yywg_1.db");
        f=f.getParentFile();
        if(!f.exists()){f.mkdirs();}
        String FullPath=f.getPath()+"/yywg_1.db";
        // This local variable shadows the field, which is assigned from it only after every table
        // has been created.
        SQLiteDatabase db =SQLiteDatabase.openOrCreateDatabase(FullPath,null);

        Log.i("TAG","class_sql:444444 "+FullPath);

        String str = "create table if not exists main (_id integer primary key autoincrement,"
                + "user varchar(25),pass varchar(50),name varchar(50),tele varchar(50),oid integer,organ varchar(50),"
                + "level integer,token varchar(128),drn integer,aqn integer,lgn integer,fen integer,jbn integer,"
                + "noupdata varchar(25))";
        db.execSQL(str);

        // Only the first row of main is read. If main is empty, tok1 stays null and only main
        // exists; the other tables are created by a later construction once a user row is present.
        Cursor tok = db.rawQuery("select user from main",null);
        String tok1=null;
        if(tok.getCount()>0){
            if( tok.moveToFirst())tok1=tablePrefix(tok.getString(tok.getColumnIndex("user")));
        }
        tok.close();

        if(tok1!=null){
            Log.i("TAG","class_sql:5555 "+tok1);

            // Tables built from tok1 hold one user's data, so user "alice" gets UNalice_type.
            // Tables such as mdhjtype, organ, org2 and tele have fixed names and are shared by all
            // users.
            str = "create table if not exists "+tok1+"_type (_id integer primary key autoincrement,"
                + "id integer,title varchar(256),oid integer)";
            db.execSQL(str);

            str = "create table if not exists mdhjtype (_id integer primary key autoincrement,"
                + "id integer,name varchar(256))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_wg (_id integer primary key autoincrement,"
                    + "id integer,name varchar(256))";
            db.execSQL(str);

            str = "create table if not exists organ (_id integer primary key autoincrement,"
                    + "id integer,name varchar(256),grpid integer,upid integer)";
            db.execSQL(str);

            str = "create table if not exists org2 (_id integer primary key autoincrement,"
                    + "id integer,name varchar(256))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_doc (_id integer primary key autoincrement,"
                    + "id integer,job integer,jobs varchar(25),title varchar(256),text text,file varchar(256),tip integer,date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_diary_1 (_id integer primary key autoincrement,"
                + "id integer,wg varchar(128),organ varchar(25),man varchar(25),tele varchar(25),imgif integer,title varchar(256),"
                + "text text,img varchar(1024),list varchar(10240),verf varchar(25),tip integer,date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_diary_2 (_id integer primary key autoincrement,"
                    + "id integer,wg varchar(128),organ varchar(25),man varchar(25),tele varchar(25),imgif integer,title varchar(256),"
                    + "text text,img varchar(1024),list varchar(10240),verf varchar(25),tip integer,date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_diary_0 (_id integer primary key autoincrement,"
                    + "id integer,wg varchar(128),organ varchar(25),man varchar(25),tele varchar(25),imgif integer,title varchar(256),"
                    + "text text,img varchar(1024),list varchar(10240),verf varchar(25),tip integer,date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_aqzz_1 (_id integer primary key autoincrement,"
                    + "id integer,wg varchar(128),organ varchar(25),man varchar(25),tele varchar(25),"
                    + "day integer,title varchar(256),"
                    + "text text,img varchar(1024),list varchar(10240),verf varchar(25),status varchar(50),tip integer,date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_aqzz_2 (_id integer primary key autoincrement,"
                    + "id integer,wg varchar(128),organ varchar(25),man varchar(25),tele varchar(25),"
                    + "day integer,title varchar(256),"
                    + "text text,img varchar(1024),list varchar(10240),verf varchar(25),status varchar(50),tip integer,date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_mdhj_1 (_id integer primary key autoincrement,"
                    + "id integer,wg varchar(128),organ varchar(25),man varchar(25),tele varchar(25),"
                    + "pid varchar(25),num integer,"
                    + "type varchar(50),title varchar(256),text text,list varchar(10240),date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists "+tok1+"_mdhj_2 (_id integer primary key autoincrement,"
                    + "id integer,wg varchar(128),organ varchar(25),man varchar(25),tele varchar(25),"
                    + "pid varchar(25),num integer,"
                    + "type varchar(50),title varchar(256),text text,list varchar(10240),date varchar(50))";
            db.execSQL(str);

            str = "create table if not exists tele (_id integer primary key autoincrement,"
                    + "oid integer,list varchar(10240))";
            db.execSQL(str);


        }
        this.db=db;
        Log.i("TAG","已经建立");
    }
    /**
     * Returns the connection opened in the constructor, the same one the helpers below use.
     */
    public SQLiteDatabase db(){
        return db;
    }
    /**
     * Builds a table-name prefix: "UN" followed by each character of the user value. Any character
     * other than ASCII letters, digits, '_', '$' or a code point at 0x80 or above becomes '_'. For
     * example, "ab.c-1" gives "UNab_c_1", and a null user gives "UNnull" through String.valueOf.
     * The fixed "UN" start keeps the name from beginning with a digit.
     */
    private static String tablePrefix(String user){
        String u=String.valueOf(user);
        StringBuilder sb=new StringBuilder("UN");
        for(int i=0;i<u.length();i++){
            char c=u.charAt(i);
            if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c=='_'||c=='$'||c>=0x80){
                sb.append(c);
            }else{
                sb.append('_');
            }
        }
        return sb.toString();
    }
    /**
     * Deletes every row of the named table, then sets its sqlite_sequence counter to 0 so the next
     * autoincrement _id starts at 1.
     */
    public void delt(String str1){
        Cursor tok = db.rawQuery("select user from main",null);
        String tok1="";
        if(tok.getCount()>0){
            if( tok.moveToFirst())tok1=tablePrefix(tok.getString(tok.getColumnIndex("user")));
        }
        tok.close();
        //"#@_" 替换为当前用户的表名前缀
        str1=str1.replace("#@_",tok1);
        // The whole marker, including its underscore, is replaced by the prefix. For user alice,
        // "#@__doc" becomes "UNalice_doc"; with no user row it becomes "_doc".
        db.execSQL("delete from "+str1);
        // The sequence row is matched on the replaced table name; if no row matches, nothing
        // changes.
        db.execSQL("update sqlite_sequence SET seq = 0 where name = ?;", new Object[]{str1});
    }

    /**
     * Runs the replaced SQL as a raw query and returns the open cursor, which the caller owns and
     * must close.
     */
    public Cursor get(String str1){
        Cursor tok = db.rawQuery("select user from main",null);
        String tok1="";
        if(tok.getCount()>0){
            if( tok.moveToFirst())tok1=tablePrefix(tok.getString(tok.getColumnIndex("user")));
        }
        tok.close();
        str1=str1.replace("#@_",tok1);
        return  db.rawQuery(str1,null);
    }

    public void inst(String str1,ContentValues cValue){
        Cursor tok = db.rawQuery("select user from main",null);
        String tok1="";
        if(tok.getCount()>0){
            if( tok.moveToFirst())tok1=tablePrefix(tok.getString(tok.getColumnIndex("user")));
        }
        tok.close();
        str1=str1.replace("#@_",tok1);
        // The row id returned by insert is not passed back to the caller.
        db.insert(str1,null,cValue);

    }

    public void updt(String str1,ContentValues cValue,String vStr){
        Cursor tok = db.rawQuery("select user from main",null);
        String tok1="";
        if(tok.getCount()>0){
            if( tok.moveToFirst())tok1=tablePrefix(tok.getString(tok.getColumnIndex("user")));
        }
        tok.close();
        str1=str1.replace("#@_",tok1);

        // vStr is a literal WHERE clause with no bound arguments; a null vStr updates every row of
        // the table.
        db.update(str1,cValue,vStr,null);
    }




}
